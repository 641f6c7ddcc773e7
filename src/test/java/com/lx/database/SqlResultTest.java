/*
 * Checks SqlResult against an in-memory H2 database. A query result is copied with setResult,
 * packed and read back, then checked for type, column names, row count and values, null included.
 * It also checks that an empty result keeps its column count and that SqlTools.readUTF trims text
 * and gives null for SQL NULL. A value of an unexpected class must fail the round trip.
 */
package com.lx.database;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InvalidClassException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.*;

class SqlResultTest {
	static SqlResult readBack(byte[] bs) throws Exception {
		SqlResult back = new SqlResult();
		back.read(new DataInputStream(new ByteArrayInputStream(bs)));
		return back;
	}

	@Test
	void copiesPacksAndReadsBackAResultSet() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:sqlresult")) {
			Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			st.execute("create table t(id int, name varchar(20), note varchar(20))");
			// Row 2 has a NULL name and a blank note, which the readUTF checks below use.
			st.execute("insert into t values (1, '甲', ' x '), (2, null, '  ')");

			SqlResult r = new SqlResult();
			r.setResult(st.executeQuery("select id, name from t order by id"));
			SqlResult back = readBack(r.pack());
			assertEquals(SqlResult.RESULT_TYPE_TABLE, back.getType());
			// The names come back upper-case because H2 folds unquoted identifiers.
			assertArrayEquals(new String[]{"ID", "NAME"}, back.getResultColumNames());
			assertEquals(2, back.getResultRowCount());
			assertArrayEquals(new Object[]{1, "甲"}, back.getResultData()[0]);
			assertArrayEquals(new Object[]{2, null}, back.getResultData()[1]);

			SqlResult empty = new SqlResult();
			empty.setResult(st.executeQuery("select id from t where id > 5"));
			assertEquals(0, empty.getResultRowCount());
			assertEquals(0, readBack(empty.pack()).getResultRowCount());
			// Zero rows still carry the one selected column.
			assertEquals(1, readBack(empty.pack()).getResultColumCount());

			ResultSet rs = st.executeQuery("select name, note from t order by id");
			rs.next();
			assertEquals("甲", SqlTools.readUTF(rs, 1));
			assertEquals("x", SqlTools.readUTF(rs, "note"));
			rs.next();
			assertNull(SqlTools.readUTF(rs, "name"));
			// The column-index overload and the label overload both return null for SQL NULL.
			assertNull(SqlTools.readUTF(rs, 2));
		}
	}

	@Test
	void refusesColumnValuesOfOtherClasses() throws Exception {
		SqlResult r = new SqlResult(SqlResult.RESULT_TYPE_TABLE);
		r.columNames = new String[]{"a"};
		r.labelNames = new String[]{"a"};
		r.columTypes = new int[]{0};
		r.columValues = new Object[][]{{new ArrayList<String>()}};
		// An ArrayList column value must make the pack-and-read round trip throw
		// InvalidClassException.
		assertThrows(InvalidClassException.class, () -> readBack(r.pack()));
	}
}
