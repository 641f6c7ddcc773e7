/*
 * Moves packets over a Pipe in both directions. sendData wraps bytes in numbered DataPackages and
 * queues them in outWarehouse; tasks[1] runs sendNext, which writes one queued packet per call and
 * keeps DataPackages in sendedWarehouse until the peer's ResponsePackage acknowledges them.
 * tasks[0] runs receiveNext, which reads a one-byte type and then the packet, pushes data into
 * inWarehouse and answers with an acknowledgement. tasks[2] runs process, which hands received
 * data to the Deliverable and raises a timeout event when the peer has been silent too long. When
 * a verify code is given, those exact bytes must arrive before any packet, and a SettingPackage is
 * then sent back.
 */
package com.lx.pio;

import com.lx.util.Listener;
import com.lx.util.Log;
import com.lx.util.Node;
import com.lx.util.StringCombine;
import com.lx.work.Task;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Route implements Sortor{
	long id;
	
	Pipe pipe;	
	
	//send
	//outWarehouse存储准备发送的数据包
	//sendedWarehouse存储已发送未收到确认的数据报
	
	
	public static final int OK = 0;
	public static final int WAITING = 1;	
	public static final int ERROR=16;
	public static final int ERROR_NULL=17;
	public static final int ERROR_TOO_FAST=18;
	public static final int ERROR_STOREHOUSE_FULL=19;
	
	//发送和接收速率控制
	public static final int TYPE_PACKAGE = 1;
	public static final int TYPE_RESPONSE = 2;
	public static final int TYPE_SETTING = 0xfe;
	public static final int TYPE_MARK = 0xff;
	/**
	 * Upper bound that setMaxReceiveNumPerPeriod clamps to.
	 */
	public static final int MAX_RECEIVE_NUM = 50;
	//最大接收速率(每个limitPeriod周期内的包数)
	int maxReceiveNumPerPeroid = 5;
	
	long lastRecProcessTime,lastSendProcessTime;  //ms
	/**
	 * Counts per period, indexed 0 data, 1 response, 2 setting, 3 mark; they are reset once
	 * limitPeriod ms have passed since the window start.
	 */
	int[] recCount = new int[4];
	int[] sendCount = new int[4];
	
	//接收速率控制时间周期(ms)
	int limitPeriod = 1000; 
	
	//数据单次传输，限制大小(byte)
	int maxDataLenPerTime = 65536; 
	
	public static final int LEN_TYPE_UBYTE = 1;
	public static final int LEN_TYPE_USHORT = 2;
	public static final int LEN_TYPE_INT = 4;
	/**
	 * Sent to the peer in the SettingPackage, and replaced by the peer's value when
	 * autoSettingEnable is set.
	 */
	int dataLenType = LEN_TYPE_INT;
	
	//接收版本号
	int receiveVersion = 256;
	
	public static final int MODE_RECEIVE_BLOCK = 1;
	public static final int MODE_RECEIVE_UNBLOCK = 2;
	int receiveMode = MODE_RECEIVE_BLOCK;
	
	int maxStorehouseSize = 100;
	Warehouse outWarehouse;
	Warehouse inWarehouse;
	
	Warehouse sendedWarehouse; //已发送未有回应包的包容器
	/**
	 * Id from the latest ResponsePackage; isSorted matches sent DataPackages against it when
	 * sendedWarehouse.sortOut runs.
	 */
	int lastSendedId; //最后确认收到的包号 
	
	int maxDeliverPerTime = 1;
	Deliverable deliverable;
	/**
	 * Milliseconds: an idle sender sends a MarkPackage after this long, and receive silence longer
	 * than three times this (60000 ms by default) raises EVENT_TIMEOUT_ERROR.
	 */
	int checkPeroid = 20000;
	long lastSendDataTime; //上次发送数据时间
	long lastRecDataTime; //上次收到数据时间
	
	Task[] tasks;
	
	Listener listener;
	public static final int EVENT_VERIFY_ERROR = 1;
	public static final int EVENT_READ_ERROR = 2;
	public static final int EVENT_WRITE_ERROR = 3;
	public static final int EVENT_CLOSED = 4;
	public static final int EVENT_TIMEOUT_ERROR = 5;
	
	public static final int EVENT_VERIFY_OK = 17;
	
	byte[] verifyCode;
	boolean verifyed = true;
	/**
	 * Number of verify bytes matched so far; it is kept across unblockRec calls so the code may
	 * arrive in several pieces.
	 */
	int vOff=0;

	/**
	 * Acknowledgement of this packet id closes the route when waittingClose is set.
	 */
	int waittingClosePackageId = -1;
	boolean waittingClose = false;
	
	boolean autoSettingEnable=false;
	

	
	/**
	 * pipe and deliverable stay null until set; receiveNext and sendNext dereference pipe, so
	 * setPipe must come before they run.
	 */
	public Route(){
		init();
	}
	public Route(Pipe pipe,Deliverable dla){
		init();
		setPipe(pipe);
		setDeliverable(dla);
	}
	/**
	 * A non-null code clears verifyed, so both receive modes read and check the code before the
	 * first packet.
	 */
	public Route(Pipe pipe,Deliverable dla,byte[] verifyCode){
		this.verifyCode = verifyCode;
		if(this.verifyCode != null)
			verifyed = false;
		init();
		setPipe(pipe);
		setDeliverable(dla);
	}
	
	/**
	 * Task ids are derived from the route id, e.g. id 7 gives tasks 70, 71 and 72.
	 */
	public void setId(long id){
		this.id = id;
		int n = tasks == null?0:tasks.length;
		for(int i=0;i<n;i++){
			tasks[i].setId(id*10+i);
		}
	}
	
	/**
	 * Both timestamps start at construction, so the first keep-alive mark and the first timeout
	 * are measured from then.
	 */
	void init(){
		outWarehouse = new Warehouse();
		inWarehouse = new Warehouse();
		sendedWarehouse = new Warehouse();
		tasks = new Task[3];
		tasks[0] = new Task()
		{
			public void run(int workId){
				receiveNext(workId);
			}
		};
		tasks[1] = new Task()
		{
			public void run(int workId){
				sendNext();
			}
		};
		tasks[2] = new Task()
		{
			public void run(int workId){
				process("route init task:"+workId);
			}
		};
		tasks[0].setId(0);
		tasks[1].setId(1);
		tasks[2].setId(2);
		lastSendDataTime = System.currentTimeMillis();
		lastRecDataTime = System.currentTimeMillis();
	}
	
	public void setMaxStorehouseSize(int max){
		maxStorehouseSize = max;
		outWarehouse.setMaxSize(max);  
		inWarehouse.setMaxSize(max);
		sendedWarehouse.setMaxSize(max);
	}
	
	int idCount;
	
	/**
	 * Returns 2 for null, otherwise whatever outWarehouse.push returns.
	 */
	protected int send(PackData packData){
		if(packData == null)
			return 2;
		else
			return outWarehouse.push(packData);
	}
	
	/**
	 * Ids go up by one per call and restart after 0x7F000000: a packet sent with 0x7F000000 leaves
	 * idCount at 0x7F000001, which resets it to 0.
	 */
	public int sendData(byte[] data){
		int rs = send(new DataPackage(idCount,data).pack());
		idCount++;
		//包号回绕
		if(idCount > 0x7F000000)
			idCount = 0;
		return rs;
    }
	/**
	 * Closing is deferred until a ResponsePackage carrying this packet's id is received.
	 */
	public int sendDataAndClose(byte[] data){
		DataPackage dp = new DataPackage(idCount,data);
		int rs = send(dp.pack());
		idCount++;
		if(idCount > 0x7F000000)
			idCount = 0;
		waittingClosePackageId = dp.getId();
		waittingClose = true;
		return rs;
	}
	/**
	 * The code is queued as raw bytes, with no packet type byte, to match the receive side, which
	 * reads the verify code before any type byte.
	 */
	public void sendVerifyCode(byte[] code){
		send(new PackData(code));
	}
	public void sendMark(){
		send(new MarkPackage().pack());
	}
	
	public void setReceiveMode(int mode){
		this.receiveMode = mode;
	}
	public int getReceiveMode(){
		return receiveMode;
	}
	
	public int getRecBufferSize() throws Exception{
		if(pipe != null)
			return pipe.getRecBufferSize();
		else
			return 0;
	}
	public void setRecBufferSize(int size) throws Exception{
		if(pipe != null)
			pipe.setRecBufferSize(size);
	}
	public int getSendBufferSize() throws Exception{
		if(pipe != null)
			return pipe.getSendBufferSize();
		else
			return 0;
	}
	public void setSendBufferSize(int size) throws Exception{
		if(pipe != null)
			pipe.setSendBufferSize(size);
	}
	
	/**
	 * Values above MAX_RECEIVE_NUM are clamped, so 80 becomes 50; sendNext checks its counters
	 * against the same limit.
	 */
	public void setMaxReceiveNumPerPeriod(int max){
		if(max > MAX_RECEIVE_NUM){
			max = MAX_RECEIVE_NUM;
		}
		this.maxReceiveNumPerPeroid = max;
	}
	
	public void setDeliverable(Deliverable dla){
		deliverable = dla;
	}
	public Deliverable getDeliverable(){
		return deliverable;
	}
	public void setMaxDeliverPerTime(int max){
		maxDeliverPerTime = max;
	}
	public int getMaxDeliverPerTime(){
		return maxDeliverPerTime;
	}
	public void setCheckPeroid(int peroid){
		checkPeroid = peroid;
	}
	public int getCheckPeroid(){
		return checkPeroid;
	}
	
	public void setPipe(Pipe pipe){
		this.pipe = pipe;
	}
	public Pipe getPipe(){
		return pipe;
	}
	
	public void enableAutoSetting(boolean enable){
		autoSettingEnable = enable;
	}
	public boolean autoSettingIsEnable(){
		return autoSettingEnable;
	}
	
	public void setListener(Listener l){
		listener = l;
	}
	
	/**
	 * A PackData with no source never matches; otherwise the source is cast to DataPackage and
	 * compared with the last acknowledged id.
	 */
	public boolean isSorted(PackData packData){
		Object src = packData.getSrc();
		if(src == null)
			return false;
		else{
			int id = ((DataPackage)src).getId();
			if(id == lastSendedId)
				return true;
			else
				return false;
		}
  	}
	
	/**
	 * readStep 0 means the next byte is a packet type, and 1 means pg is partly unpacked; both
	 * survive between unblockRec calls.
	 */
	int readStep=0;
	int packType;
	Package pg;
	long lastTestTime;
	/**
	 * Rate limit example: with a limit of 5, the sixth data packet in one period brings
	 * recCount[0] to 6, which is above 5, so later calls return ERROR_TOO_FAST until the period
	 * ends. An exception after close returns OK with no event, because rs keeps its initial 0.
	 */
	public int receiveNext(int workId){
		int rs = 0;
		try{
			if(inWarehouse.isFull())
				return ERROR_STOREHOUSE_FULL;
			//limit===========
			boolean tooFast = false;
			long time = System.currentTimeMillis() - lastRecProcessTime;
			if(time < limitPeriod){
				for(int i=0; i < 4; i++){
					if(recCount[i] > maxReceiveNumPerPeroid){
						tooFast = true;
						break;
					}
				}
			}else{
				lastRecProcessTime = System.currentTimeMillis();
				for(int i=0; i < 4; i++){
					recCount[i] = 0;
				}
			}

			if(tooFast){
				return ERROR_TOO_FAST;
			}
			//===================
			
			if(receiveMode == MODE_RECEIVE_UNBLOCK)
				rs = unblockRec(workId);
			else
				rs = blockRec();
		}catch(Exception exp){
			if(!beClosed){
				Log.println(exp.toString());
				rs = ERROR;
			}
		}
		
		if(rs == ERROR && listener != null)
			listener.onEvent(EVENT_READ_ERROR,this);
		return rs;
	}
	
	/**
	 * Reads only when bytes are already available and otherwise returns WAITING, so a packet can
	 * be built up over several calls.
	 */
	synchronized int unblockRec(int workId)throws Exception{
		DataInputStream dis = pipe.getDataInputStream();
		int n = dis.available();
		if( n <= 0)
			return WAITING;
		lastRecDataTime = System.currentTimeMillis();
		
	//开始验证===
		if(!verifyed){
			int m = verifyCode.length;
			while(n > 0 && vOff < m){
				byte b = dis.readByte();
				n--;
				if(b != verifyCode[vOff]){
					return ERROR;
				}else{
					vOff++;
				}
			}
			if(vOff < m)
				return WAITING;
			// The verify bytes may share one read with the first packet, so any bytes left over go
			// on to packet parsing.
			verifyed = true;
			
			//发版本信息
			SettingPackage sp = new SettingPackage();
			sp.setVersion(receiveVersion);
			sp.setDataLenType(dataLenType);
			sp.setCheckPeroid(checkPeroid);
			send(sp.pack());
			if(n <= 0)
				return WAITING;
		}
//	结束版本验证===
		switch(readStep){
		case 0:
			packType = dis.read();
			switch(packType){
			case TYPE_PACKAGE:{
				DataPackage dp = new DataPackage();
				dp.setMaxDataLen(maxDataLenPerTime);
				pg = dp;
				break;
			}
			case TYPE_RESPONSE:				
				pg = new ResponsePackage();
				break;
			case TYPE_SETTING:				
				pg = new SettingPackage();
				break;
			case TYPE_MARK:
				pg = new MarkPackage();
				break;
			default:
				pg = null;
				return ERROR;
			}

			// The recursive call checks available() again; if the type byte was the last byte, it
			// returns WAITING with readStep 1, and the next call resumes unpacking.
			readStep ++;	
			return unblockRec(workId);
		case 1:
			// tryUnpack returns WAITING while incomplete and 2 when done; any other result is an
			// error.
			int rs = pg.tryUnpack(dis);
			if(rs == WAITING)
				return WAITING;
			else if(rs != 2){
				return ERROR;
			}else{ //ok
				readStep = 0;	
				switch(packType){
				case TYPE_PACKAGE:
					recCount[0]++;
					DataPackage dp = (DataPackage)pg;
					byte[] data = dp.getData();
					if(data != null)
						inWarehouse.push(new PackData(data));
					// The acknowledgement is sent even when the packet carried no data.
					ResponsePackage rp = new ResponsePackage(dp.getId());
					send(rp.pack());
					return OK;
				case TYPE_RESPONSE:
					recCount[1]++;
					rp = (ResponsePackage)pg;
					lastSendedId = rp.getId();
					sendedWarehouse.sortOut(this);
					if(waittingClose && lastSendedId == waittingClosePackageId){
						close();
					}
					return OK;
				case TYPE_SETTING:
					recCount[2]++;
					SettingPackage sp = (SettingPackage)pg;
					if(autoSettingEnable){
						receiveVersion = sp.getVersion();
						dataLenType = sp.getDataLenType();
						checkPeroid = sp.getCheckPeroid();
					}
					return OK;
				case TYPE_MARK:
					recCount[3]++;
					return OK;
				default:
					pg = null;
					return ERROR;
				}
			}
		default:
			break;
		}
		return OK;
	}
	
	/**
	 * Blocks on the stream until the verify code and one whole packet have been read. Unlike
	 * unblockRec, it refreshes lastRecDataTime only after a complete packet.
	 */
	int blockRec()throws Exception{
		DataInputStream dis = pipe.getDataInputStream();
		//开始验证===
		if(!verifyed){
			int n = verifyCode.length;
			for(int i=0;i<n;i++){
				int b = dis.read();
				if((byte)b != verifyCode[vOff]){
					return ERROR;
				}else{
					vOff++;
				}
			}
			verifyed = true;
			//发版本信息
			SettingPackage sp = new SettingPackage();
			sp.setVersion(receiveVersion);
			sp.setDataLenType(dataLenType);
			sp.setCheckPeroid(checkPeroid);
			send(sp.pack());
		}
//	结束版本验证===
		packType = dis.read();
		switch(packType){
		case TYPE_PACKAGE:
			recCount[0]++;
			DataPackage dp = new DataPackage();
			dp.setMaxDataLen(maxDataLenPerTime);
			dp.unpack(dis);
			byte[] data = dp.getData();
			if(data != null)
				inWarehouse.push(new PackData(data));
			ResponsePackage rp = new ResponsePackage(dp.getId());
			send(rp.pack());
			break;
		case TYPE_RESPONSE:
			recCount[1]++;
			rp = new ResponsePackage();
			rp.unpack(dis);
			lastSendedId = rp.getId();
			sendedWarehouse.sortOut(this);
			if(waittingClose && lastSendedId == waittingClosePackageId){
				close();
			}
			break;
		case TYPE_SETTING:
			recCount[2]++;
			SettingPackage sp = new SettingPackage();
			sp.unpack(dis);
			if(autoSettingEnable){
				receiveVersion = sp.getVersion();
				dataLenType = sp.getDataLenType();
				checkPeroid = sp.getCheckPeroid();
			}
			break;
		case TYPE_MARK:
			recCount[3]++;
			MarkPackage mp = new MarkPackage();
			mp.unpack(dis);
			break;
		default:
			return ERROR;
		}
		
		lastRecDataTime = System.currentTimeMillis();
		return OK;
	}
	
	/**
	 * Writes at most one packet per call, under the same rate limit as receiving. When
	 * sendedWarehouse is full or nothing is queued, it returns ERROR_STOREHOUSE_FULL or ERROR_NULL
	 * until checkPeroid has passed since the last send, then sends a MarkPackage instead; e.g.
	 * with 20000 and the last send at t, the first call after t+20000 sends a mark.
	 */
	public int sendNext(){
		//limit=========
		try{
			boolean tooFast = false;
			long time = System.currentTimeMillis() - lastSendProcessTime;
			if(time < limitPeriod){
				for(int i=0; i < 4; i++){
					if(sendCount[i] > maxReceiveNumPerPeroid){
						tooFast = true;
						break;
					}
				}
			}else{
				lastSendProcessTime = System.currentTimeMillis();
				for(int i=0; i<4; i++){
					sendCount[i] = 0;
				}
			}
			
			if(tooFast){
				return ERROR_TOO_FAST;
			}
			//=========================
			
			PackData pd = null;
			if(sendedWarehouse.isFull()){
				if(System.currentTimeMillis() - lastSendDataTime <= checkPeroid) //防止发送空包的方式占住时间
					return ERROR_STOREHOUSE_FULL;
				pd = new MarkPackage().pack();
			}else{
				pd = outWarehouse.pop();
				if(pd == null){
					if(System.currentTimeMillis() - lastSendDataTime <= checkPeroid)
						return ERROR_NULL;
					pd = new MarkPackage().pack();
				}
			}
			
			lastSendDataTime = System.currentTimeMillis();
			DataOutputStream dos = pipe.getDataOutputStream();
			byte data[] = pd.getData();
			if(data != null){
				dos.write(data);
				dos.flush();
			}
			Object src = pd.getSrc();
			// Only DataPackages are kept after writing, waiting for their acknowledgement;
			// responses, settings and marks are just counted.
			if(src instanceof DataPackage){
				sendedWarehouse.push(pd);
				sendCount[0]++;
			}else if(src instanceof ResponsePackage){
				sendCount[1]++;
			}else if(src instanceof SettingPackage){
				sendCount[2]++;
			}else if(src instanceof MarkPackage){
				sendCount[3]++;
			}
		}catch(Exception exp){
			// Logging is suppressed after close, but the write error event is still raised.
			if(!beClosed)
				Log.println(exp.toString());
			if(listener != null){
				listener.onEvent(EVENT_WRITE_ERROR,this);
			}
			return ERROR;
		}
		return OK;
	}
	
	/**
	 * Delivers at most maxDeliverPerTime packets per call. A delivery exception is logged and
	 * still counted, so one bad packet cannot stall the loop.
	 */
	int deliverNext(){
		int count = 0;
		if(deliverable != null){
			while(!inWarehouse.isEmpty() && count < maxDeliverPerTime){
				try{
					PackData packData = inWarehouse.pop();
					if(packData != null){
						deliverable.deliver(packData);
					}
				}catch(Exception exp){
					Log.println("deliver error:");
					Log.println(exp);
				}
				count++;
			}
		}
		return count;
	}
	boolean expireTest=false;
	/**
	 * The timeout event fires on every call while the peer stays silent longer than 3*checkPeroid,
	 * but the log line appears at most once per 60000 ms.
	 */
	public void process(String from){
		deliverNext();
		long cur = System.currentTimeMillis();
		//测试过期===
		if(cur - lastRecDataTime > 3*checkPeroid){
			expireTest = true;
			if(System.currentTimeMillis() - lastTestTime > 60000){
				lastTestTime = System.currentTimeMillis();
				String msg = StringCombine.combine(new String[]{from,"--- route id:",Long.toString(id)," expire, curTime:",Log.getCurTimeStr(cur)
						," lastRecDataTime",Log.getCurTimeStr(lastRecDataTime),
						" task 1:0x",Integer.toHexString(tasks[0].getStatus()),
						" task 2:0x",Integer.toHexString(tasks[1].getStatus()),
						" task 3:0x",Integer.toHexString(tasks[2].getStatus())
						});
				Log.println(msg);
			}
			if(listener != null)
				listener.onEvent(EVENT_TIMEOUT_ERROR,this);
		}
	}
	
	/**
	 * Once set, exceptions in receiveNext and sendNext are no longer logged.
	 */
	boolean beClosed = false;
	public boolean isClosed(){
		return beClosed;
	}
	/**
	 * A second call does nothing. Each task gets TASK_STATUS_END and its node is unlinked, then the
	 * pipe closes if still open.
	 */
	public synchronized void close(){
		if(beClosed)
			return;
		beClosed = true;

		int n = tasks == null?0:tasks.length;
		for(int i=0;i<n;i++){
			tasks[i].setStatus(Task.TASK_STATUS_END);
			// An exception while unlinking one task is logged and the loop goes on, so the
			// remaining tasks still get END.
			try{
				Node node = tasks[i].getMarkPos();
				if(node != null){
					node.removeFromBindChain();
				}
			}catch(Exception exp){
				Log.println(exp);
			}
		}
		if(pipe != null && !pipe.isClosed())
			pipe.close();
	}
	
	void logSendData(byte[] data){
	}
	
	/**
	 * Returns the array itself, not a copy.
	 */
	public Task[] getTasks(){
		return tasks;
	}
}
