/*
 * Declares a native blur from in to out, loading the fastblur library when the class initializes.
 */
package com.renvato.app.graphics;

import android.graphics.Bitmap;

public class Blur {

	static{
		System.loadLibrary("fastblur");
	}
	
	public static native void fastBlur( Bitmap in, Bitmap out, int radius );
	
}
