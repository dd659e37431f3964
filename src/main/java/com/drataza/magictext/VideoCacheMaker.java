/*
 * Declares a context-taking entry point whose body is empty.
 */
package com.drataza.magictext;

import android.content.Context;

public class VideoCacheMaker 
{

	public static void main(Context context, String[] args) 
	{ 
	}

}
