/*
 * A call reports either its value or the Throwable that stopped it.
 */
package mobi.talritix.android.api;

/**
 * Receives the result of a backend call.
 */
public interface ApiCallback<T> {

    void onSuccess(T obj);

    void onError(Throwable cause);
}
