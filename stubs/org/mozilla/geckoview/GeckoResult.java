/* Stand-in for GeckoView's GeckoResult: a value or an error that arrives now or later. */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> { void accept(T t); }

    private boolean done;
    private T value;
    private Throwable error;
    private final List<Runnable> waiting = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U v) { GeckoResult<U> r = new GeckoResult<>(); r.complete(v); return r; }

    public static <U> GeckoResult<U> fromException(Throwable e) {
        GeckoResult<U> r = new GeckoResult<>(); r.completeExceptionally(e); return r;
    }

    public synchronized void complete(T v) { finish(v, null); }

    public synchronized void completeExceptionally(Throwable e) { finish(null, e); }

    private void finish(T v, Throwable e) {
        if (done) throw new IllegalStateException("result already complete");
        done = true; value = v; error = e;
        for (Runnable r : waiting) r.run();
        waiting.clear();
    }

    public synchronized void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        Runnable r = () -> {
            if (error == null) { if (onValue != null) onValue.accept(value); }
            else if (onError != null) onError.accept(error);
        };
        if (done) r.run(); else waiting.add(r);
    }
}
