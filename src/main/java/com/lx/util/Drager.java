/*
 * Tracks a pointer drag, then carries it on as a slowing glide. start, update and end set the
 * current position and keep the last five timestamped points in history. end turns the oldest and
 * newest of those points into a velocity in units per millisecond. Each run call does one step:
 * while dragging it only notifies the listener. For endDelayTime ms after end it moves curX and
 * curY with a fading velocity, then reports STATUS_DRAG_END and returns to STATUS_NULL.
 */
package com.lx.util;

public class Drager implements Runnable{
	float startX;
	float startY;
	long startTime;
	Chain history = new Chain();
	float curX;
	float curY;
	float lastX;
	float lastY;
	float nextX;
	float nextY;
	float endX;
	float endY;
	long endTime;
	int nextDelayTime = 500;
	int endDelayTime = 500;
	
	public final static int STATUS_NULL = 0;
	public final static int STATUS_DRAG_START = 1;
	public final static int STATUS_DRAGING = 2;
	public final static int STATUS_DRAG_DELAY = 3;
	public final static int STATUS_DRAG_END = 4;
	int status = STATUS_NULL;
	long lastTime = 0;
	Listener listener;
	
	public Drager(){
		
	}
	
	public Drager( Listener l ){
		listener = l;
	}
	
	public void setListener( Listener l ){
		listener = l;
	}

	float vX = 0;
	float vY = 0;
	
	
	public float getCurX() {
		return curX;
	}
	public float getCurY() {
		return curY;
	}
	public float getCurOffX() {
		return curX - startX;
	}
	public float getCurOffY() {
		return curY - startY;
	}
	public void start( float x, float y ){
		startX = x;
		startY = y;
		curX = x;
		curY = y;
		status = STATUS_DRAG_START;
		startTime = System.currentTimeMillis();
		history.removeAll();
		history.add( new Node( new HistoryPoint( x, y, startTime ) ), false );
	}
	
	public void update( float x, float y ){
		curX = x;
		curY = y;
		history.add( new Node( new HistoryPoint( x, y, System.currentTimeMillis() ) ), false );
		// Dropping the oldest point keeps at most five, so the release velocity reflects only the
		// last few moves.
		if( history.getCount() > 5 ){
			history.removeFrom( true );
		}
		if( status == STATUS_DRAG_START ) status = STATUS_DRAGING;
	}
	
	public void end( float x, float y ){
		// A drag that never received update is still in STATUS_DRAG_START, so end ignores it and
		// no glide starts.
		if( status != STATUS_DRAGING ) return;
		curX = x;
		curY = y;
		endX = x;
		endY = y;
		status = STATUS_DRAG_DELAY;
		endTime = System.currentTimeMillis();
		history.add( new Node( new HistoryPoint( x, y, endTime )), false );
		if( history.getCount() > 5 ){
			history.removeFrom( true );
		}
		lastTime = endTime;
		
		// 由最近几次记录的位置估算松手时的速度
		HistoryPoint hpLast = (HistoryPoint)history.getFirst().data;
		HistoryPoint hpEnd = (HistoryPoint)history.getEnd().data;
		// Oldest x 100 at time 1000 and newest x 300 at time 1100 give vX = 200 / 100 = 2 per ms.
		// Equal times give zero velocity instead of a division by zero.
		long deltaTime = hpEnd.time - hpLast.time;
		if( deltaTime > 0 ){
			vX = (hpEnd.x - hpLast.x)/deltaTime;
			vY = (hpEnd.y - hpLast.y)/deltaTime;
		}
		else{
			vX = 0;
			vY = 0;
		}
	}
	
	public void reset(){
		status = STATUS_NULL;
	}
	
	/**
	 * Does nothing in STATUS_NULL or STATUS_DRAG_START.
	 */
	@Override
	public void run() {
		long curTime;
		switch( status ){
		case STATUS_DRAGING:
			if( listener != null ) listener.onEvent( STATUS_DRAGING, this );
			break;
		case STATUS_DRAG_DELAY:
			curTime = System.currentTimeMillis();
			long timeCount = curTime - endTime;
			if(timeCount >= 0 && timeCount <= endDelayTime ){
				float curVX = 0, curVY = 0;
				// Velocity falls with the square of the remaining fraction. At timeCount 250 of
				// 500, rate = 0.5² = 0.25, so vX 2 becomes 0.5, and a 16 ms step moves curX by 8.
				float rate = 1 - (float)timeCount/endDelayTime;
				rate *= rate;
				curVX = vX*rate;
				curVY = vY*rate;
				
				// Stepping by the real time since the previous run keeps the glide speed
				// independent of how often run is called.
				long dTime = curTime - lastTime;
				curX += curVX * dTime;
				curY += curVY * dTime;
				
				lastTime = curTime;
				if( listener != null ) listener.onEvent( STATUS_DRAG_DELAY, this );
			}
			else {
				// Reached once the delay has passed, or if the clock reads earlier than endTime.
				vX = 0;
				vY = 0;
				status = STATUS_NULL;
				if( listener != null ) listener.onEvent( STATUS_DRAG_END, this );
				// Positions are zeroed only after the listener has seen the final ones, so later
				// reads return 0 and 0 offsets.
				startX = 0;
				startY = 0;
				curX = 0;
				curY = 0;
			}
			break;
		}
	}
	
	private class HistoryPoint{
		public float x;
		public float y;
		public long time;
		
		public HistoryPoint( float x, float y , long time ){
			this.x = x;
			this.y = y;
			this.time = time;
		}
	}
}
