// Stand-in for Play Core's in-app update API (not served): only what UpdateChecker calls.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/** A result that is already known, handed to each listener later on the main looper. */
public class Task<ResultT>
{
    private final ResultT _result;

    public Task(ResultT result)
    {
        _result = result;
    }

    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onSuccess(_result);
            }
        });
        return this;
    }
}
