// Stand-in for rx.Completable.CompletableTransformer of RxJava 1.1, which rxlifecycle 0.6.1's
// transformers implement; RxJava 1.3 names it Completable.Transformer.
package rx;

import rx.functions.Func1;

public interface Completable$CompletableTransformer extends Func1<Completable, Completable> {
}
