package com.google.android.play.core.tasks;

/**
 * Form of each queue entry; it receives the finished task when the queue drains.
 */
interface JKXSdj06zhubQEaarzFXgPuHuUU<ResultT>
{
	void mrmNB15F79oeiqV8FtoMMOXdvKIas(Task<ResultT> task);
}
