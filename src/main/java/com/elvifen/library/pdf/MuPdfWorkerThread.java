/*
 * Runs posted Runnables one after another on a single looper thread. run prepares the looper,
 * builds a handler bound to it, flags readiness and wakes whoever waits on the shared signal
 * object, then loops for the life of the thread. post wraps each Runnable in a message for that
 * handler, so work runs in the order it was posted.
 */
package com.elvifen.library.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread
{
    /**
     * Created inside run, so it dispatches on this thread; null until run has started.
     */
    private Handler _handler = null;
    private boolean _ready = false;
    private Object _readySignal = null;

    public MuPdfWorkerThread (Object readySignal)
    {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady()
    {
        return _ready;
    }

    public synchronized void post(Runnable runnable)
    {
        // Posts made before run creates the handler are logged and dropped.
        if(_handler==null)
        {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        }
        else
        {
            Message postMessage = _handler.obtainMessage();

            postMessage.what = 0;
            postMessage.obj = runnable;

            _handler.sendMessage(postMessage);
        }
    }

    @Override
    public void run()
    {
        setName("MuPdfWorkerThread");

        Looper.prepare();

        // Created after Looper.prepare, so the no-argument constructor binds it to this thread's
        // looper.
        _handler = new Handler()
                    {
                        @Override
                        public void handleMessage(Message msg)
                        {
                            switch(msg.what)
                            {
                                // 0 runs the posted Runnable
                                case 0:
                                    Runnable r = (Runnable)msg.obj;
                                    r.run();
                                    break;
                            }
                        }
                    };

        // Set before notify, so a waiter that wakes sees isReady return true.
        _ready = true;

        synchronized(_readySignal)
        {
            // notify must be called while holding the signal's monitor, the same object the
            // waiting constructor locks.
            _readySignal.notify();
        }

        // Blocks for the rest of the thread's life, dispatching messages.
        Looper.loop();
    }
}
