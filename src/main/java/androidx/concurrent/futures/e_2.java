/*
 * Makes the inherited set, setException and setFuture callable as public methods by overriding
 * each with a direct call to the superclass. Instances come only from the static factory a,
 * because the constructor is private.
 */
package androidx.concurrent.futures;

/**
 * 他パッケージで利用できるFutureのセッター拡張クラス
 *
 * @param <V> 保持する値の型
 */
public final class e_2<V> extends AbstractResolvableFuture<V> {
    private e_2() {
    }

    /**
     * Creates a new {@code e_2}.
     *
     * @param <V> 保持する値の型
     */
    public static <V> e_2<V> a() {
        return new e_2<>();
    }

    /**
     * @param value 設定する値
     * @return 親クラスの結果
     */
    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public boolean set(V value) {
        return super.set(value);
    }

    /**
     * @param throwable 設定する例外
     * @return 親クラスの結果
     */
    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    /**
     * @param future 結果を引き継ぐFuture
     * @return 親クラスの結果
     */
    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public boolean setFuture(
            com.google.common.util.concurrent.ListenableFuture<? extends V> future) {
        // The given future is passed on unchanged, and whatever the superclass returns is returned
        // as is.
        return super.setFuture(future);
    }
}
