/*
 * Runs work for an owner without keeping it alive. Each of the three steps first fetches the owner
 * from the weak reference and receives it as an argument, so subclasses need no strong field of
 * their own.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A task for an owner held weakly: {@link #execute} calls onPreExecute at once, runs
 * doInBackground on a new thread, then onPostExecute on the main thread. Once the owner is gone,
 * the steps that remain are skipped.
 */
public abstract class AsyncTaskBase<Params, Progress, Result, Owner> {
    private final WeakReference<Owner> ownerRef;
    /**
     * Bound to the main looper, so onPostExecute runs on the main thread whichever thread called
     * execute.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AsyncTaskBase(Owner owner) {
        ownerRef = new WeakReference<>(owner);
    }

    public void onPreExecute(Owner owner) {
    }

    public abstract Result doInBackground(Owner owner, Params... params);

    public void onPostExecute(Owner owner, Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        Owner owner = ownerRef.get();
        if (owner == null) {
            return;
        }
        // onPreExecute runs on the caller's thread, before the worker starts.
        onPreExecute(owner);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Owner current = ownerRef.get();
                if (current == null) {
                    return;
                }
                // The result is still computed if the owner dies during the work; only its
                // delivery is skipped.
                final Result result = doInBackground(current, params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Owner last = ownerRef.get();
                        if (last != null) {
                            onPostExecute(last, result);
                        }
                    }
                });
            }
        }, "qn-async-task").start();
    }
}
