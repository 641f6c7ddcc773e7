/*
 * Holds the real screen size and a reference layout size, keeping xRate and yRate as real over
 * reference so layout units can be scaled to pixels. setRealSize also picks a screen mode from the
 * height, and the mode selects a row of font sizes and a default font size.
 */
package com.lx.util;

/**
 * 类ScreenSize 屏幕尺寸类，将暂用单元尺寸转换为屏幕尺寸
 * */
public class ScreenSize {
			float	screenWidth	= 480;
			float	screenHeight	= 800;

			float	standardWidth	= 480;
			float	standardHeight	= 800;

			float	xRate	= 1.0f;
			float	yRate	= 1.0f;

			public static final int SCREEN_MODE_LOW	= 0;
			public static final int SCREEN_MODE_MEDIUM = 1;
			public static final int SCREEN_MODE_HIGH = 2;
			public static final int SCREEN_MODE_SUPER = 3;
			
			int mode = SCREEN_MODE_HIGH;
			
			int[] hs = {320,480,800,1280};
			
			int[] ms = {SCREEN_MODE_LOW,SCREEN_MODE_MEDIUM,SCREEN_MODE_HIGH,SCREEN_MODE_SUPER};
			
			/**
			 * One row per mode, eight sizes indexed by the FONT_SIZE_* constants, largest first.
			 */
			int[][] fsList = {
						{20,18,14,12,10,9,8,8},
						{30,24,20,18,16,14,12,10},
						{36,30,26,26,20,18,16,14},
						{36,30,26,26,20,18,16,14}
			};
			
			public static final int FONT_SIZE_SUPPER = 0;
			public static final int FONT_SIZE_BIG = 1;
			public static final int FONT_SIZE_MEDIUM = 2;
			public static final int FONT_SIZE_NORMAL = 3;
			public static final int FONT_SIZE_SMALL = 4;
			public static final int FONT_SIZE_LITTLE = 5;
			public static final int FONT_SIZE_MINI = 6;
			public static final int FONT_SIZE_MICRO = 7;

			public float getScreenWidth() {
							return screenWidth;
			}

			public float getScreenHeight() {
							return screenHeight;
			}

			public float getStandardWidth() {
							return standardWidth;
			}

			public float getStandardHeight() {
							return standardHeight;
			}
			
			public int getScreenMode(){
				return mode;
			}

			public float getXRate() {
							return xRate;
			}

			public float getYRate() {
							return yRate;
			}
			
			/**
			 * Returns the stored row itself, so changing the array changes the table.
			 */
			public int[] getFontSizeModel(){
				return fsList[mode];
			}
			
			public int getDefaultFontSize(){
				switch(mode){
				case SCREEN_MODE_LOW:
					return 16;
				case SCREEN_MODE_MEDIUM:
					return 20;
				case SCREEN_MODE_HIGH:
					return 26;
				case SCREEN_MODE_SUPER:
					return 26;
				}
				
				return 26;
			}

			public void setStandardSize(float width, float height) {
							standardWidth = width;
							standardHeight = height;
							// A zero reference size gives infinite or NaN rates from float
							// division.
							xRate = screenWidth / standardWidth;
							yRate = screenHeight / standardHeight;
			}

			public void setRealSize(float width, float height) {
							screenWidth = width;
							screenHeight = height;
							xRate = screenWidth / standardWidth;
							yRate = screenHeight / standardHeight;
							
							int n = hs==null?0:hs.length;
							float lastR = 1;
							// Picks the hs height with the smallest relative gap |height/h - 1|,
							// only when below 1: height 720 gives gaps 1.25, 0.5, 0.1 and 0.4375,
							// so HIGH. A height of 0, or 2560 and above, matches nothing and the
							// mode stays as it was.
							for(int i=0;i<n;i++){
								float r = Math.abs(screenHeight/hs[i]-1);
								if(r<lastR){
									lastR = r;
									mode = ms[i];
								}
							}
			}
}
