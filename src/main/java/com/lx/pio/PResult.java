/*
 * Outcome of a synchronous request: a result code fixed at construction, plus an optional error
 * message and result object set afterwards, for example by SyncRsp.unpackData.
 */
package com.lx.pio;

/**
 * 同步请求的结果。
 */
public class PResult {
	int resultCode;
	String errorMessage;
	Object resultData;

	public PResult(int resultCode){
		this.resultCode = resultCode;
	}

	public int getResultCode(){
		return resultCode;
	}

	public String getErrorMessage(){
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage){
		this.errorMessage = errorMessage;
	}

	public Object getResultData(){
		return resultData;
	}

	public void setResultData(Object resultData){
		this.resultData = resultData;
	}
}
