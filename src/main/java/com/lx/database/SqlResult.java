/*
 * Captures the outcome of one SQL statement as a success, an error message, or a table of column
 * metadata and row values, and moves it through a byte stream. setResult fills the column arrays
 * and the row matrix from a JDBC ResultSet. write serializes the type, the error, the column count
 * with each column's type, name and label, the row count, and then every cell object. read parses
 * that same layout back. During read, each cell's class name must pass isColumnValueClass before
 * the class is loaded.
 */
package com.lx.database;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * SQL执行结果
 */
public class SqlResult {

    public static final int RESULT_TYPE_OK = 0;
    public static final int RESULT_TYPE_ERROR = 1;
    public static final int RESULT_TYPE_TABLE = 2;

    /**
     * Starts as RESULT_TYPE_OK; setResult switches it to RESULT_TYPE_TABLE only when the result
     * set has at least one column.
     */
    int type = RESULT_TYPE_OK;
    String error;

    /**
     * The three column arrays are index-aligned and share one length; columTypes holds the
     * java.sql.Types codes reported by the metadata.
     */
    String[] columNames;
    String[] labelNames;
    int[] columTypes;
    /**
     * Indexed as rows by columns; stays null when there are no rows, which getResultRowCount
     * reports as 0.
     */
    Object[][] columValues;

    public SqlResult(){

    }

    public SqlResult(int type){
        this.type = type;
    }

    public void setType(int type){
        this.type = type;
    }

    public int getType(){
        return type;
    }

    public void setError(int type, String error){
        this.type = type;
        this.error = error;
    }

    public String getError(){
        return error;
    }

    //获取共有多少列
    public int getResultColumCount(){
        if(columTypes == null)
            return 0;

        return columTypes.length;
    }

    //获取指定列的数据列名
    public String getResultColumName(int index){
        return columNames[index];
    }

    //获取所有数据表列名
    public String[] getResultColumNames(){
        return columNames;
    }

    //共有多少行
    public int getResultRowCount(){
        if(columValues == null)
            return 0;

        return columValues.length;
    }

    //获取所有数据
    public Object[][] getResultData(){
        return columValues;
    }

    /**
     * Needs a scrollable ResultSet, because the row count comes from last() and getRow() before
     * the cursor is rewound; on a forward-only set these calls throw. A null set, or one with no
     * columns, leaves the object unchanged.
     */
    public void setResult(ResultSet rs) throws Exception{
        if(rs == null)
            return;

        ResultSetMetaData metaData = rs.getMetaData();
        int n = metaData.getColumnCount();
        if(n <= 0)
            return;

        type = RESULT_TYPE_TABLE;

        columNames = new String[n];
        for(int i=0; i<n; i++){
            // JDBC column indexes are 1-based, hence i + 1.
            columNames[i] = metaData.getColumnName(i + 1);
        }

        labelNames = new String[n];
        for(int i=0; i<n; i++){
            labelNames[i] = metaData.getColumnLabel(i + 1);
        }

        columTypes = new int[n];
        for(int i=0; i<n; i++){
            columTypes[i] = metaData.getColumnType(i + 1);
        }

        //共有多少行数据
        int rowCount = 0;
        // Example: with 3 rows, last() moves to row 3 and getRow() returns 3, so the matrix is 3
        // by n; an empty set makes last() return false and leaves columValues null.
        if(rs.last()){
            rowCount = rs.getRow();
        }

        if(rowCount > 0){
            columValues = new Object[rowCount][n];

            int rowId = 0;

            // Rewinds the cursor, because last() left it on the final row and the loop must start
            // from the first row.
            rs.beforeFirst();
            while(rs.next()){
                for(int i=0; i<n; i++){
                    columValues[rowId][i] = rs.getObject(i + 1);
                }

                rowId++;
            }
        }
    }

    /**
     * The bytes are taken before the closes; write has already closed the stream chain through its
     * ObjectOutputStream.
     */
    public byte[] pack() throws Exception{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        this.write(dos);

        byte[] bs = baos.toByteArray();

        dos.close();
        baos.close();

        return bs;
    }

    public void write(DataOutputStream dos) throws Exception{
        dos.writeInt(type);

        // A null error is written as a zero-length string, so read gets back an empty string
        // rather than null.
        writeUTF(dos, error);

        int n = (columTypes == null ? 0 : columTypes.length);
        // The column count takes one byte and is read back unsigned, so counts from 0 to 255
        // round-trip.
        dos.writeByte(n);
        for(int i=0; i<n; i++){
            dos.writeInt(columTypes[i]);
            writeUTF(dos, columNames[i]);
            writeUTF(dos, labelNames[i]);
        }

        int nRow = (columValues == null ? 0 : columValues.length);
        dos.writeInt(nRow);
        // Cells follow the row count as serialized objects, row by row. Closing this stream also
        // closes dos and whatever it wraps, so nothing more can be written to the caller's stream
        // after write returns.
        ObjectOutputStream oos = new ObjectOutputStream(dos);
        for(int i=0; i<nRow; i++){
            for(int j=0; j<n; j++){
                oos.writeObject(columValues[i][j]);
            }
        }

        oos.close();
    }

    public void read(DataInputStream dis) throws Exception{
        type = dis.readInt();

        error = dis.readUTF();

        int n = dis.readUnsignedByte();
        if(n > 0){
            columTypes = new int[n];
            columNames = new String[n];
            labelNames = new String[n];

            for(int i=0; i<n; i++){
                columTypes[i] = dis.readInt();
                columNames[i] = dis.readUTF();
                labelNames[i] = dis.readUTF();
            }
        }else{
            columTypes = null;
            columNames = null;
            labelNames = null;
        }

        int nRow = dis.readInt();
        if(nRow > 0){
            // The matrix width comes from the column count just read, matching the row-major order
            // write used.
            columValues = new Object[nRow][n];

            // Each cell's class is checked by name before loading; a name rejected by
            // isColumnValueClass, or any proxy class, aborts the read with InvalidClassException.
            ObjectInputStream ois = new ObjectInputStream(dis){
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if(!isColumnValueClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "unsupported column value type");
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("proxy", "unsupported column value type");
                }
            };
            for(int i=0; i<nRow; i++){
                for(int j=0; j<n; j++){
                    columValues[i][j] = ois.readObject();
                }
            }

            ois.close();
        }else{
            columValues = null;
        }
    }

    //列值只能是JDBC返回的基础类型
    private static boolean isColumnValueClass(String name){
        // Example: "[[B" strips to "B", a one-letter primitive code, and passes.
        // "[Ljava.lang.String;" strips to "java.lang.String" and passes by its package.
        // "java.util.ArrayList" fails, since java.util.Date is the only class admitted from
        // java.util.
        String n = name;
        if(n.startsWith("[")){
            n = n.substring(n.lastIndexOf('[') + 1);
            if(n.length() == 1)
                return true;
            n = n.substring(1, n.length() - 1);
        }

        // The package is everything before the last dot; a name without a dot gets an empty
        // package and is rejected unless it matches one of the listed packages.
        int dot = n.lastIndexOf('.');
        String pkg = (dot < 0 ? "" : n.substring(0, dot));
        return pkg.equals("java.lang") || pkg.equals("java.math") || pkg.equals("java.sql")
                || pkg.equals("java.time") || n.equals("java.util.Date");
    }

    /**
     * Writes a zero length for null, which DataInputStream.readUTF reads back as an empty string.
     */
    public static void writeUTF(DataOutputStream dos, String str) throws Exception{
        if(str == null)
            dos.writeShort(0);
        else
            dos.writeUTF(str);
    }
}
