// Stand-in for rx.Completable.CompletableTransformer of RxJava 1.1, which rxlifecycle 0.6.1 names in its
// transformers; RxJava 1.3 calls it Completable.Transformer. Only its name is needed to load them.
package rx;

import rx.functions.Func1;

public interface Completable$CompletableTransformer extends Func1<Completable, Completable> {
}
