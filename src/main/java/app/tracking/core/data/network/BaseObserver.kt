package app.tracking.core.data.network

import com.taltator.flitrack.vts.widgets.base.MapBaseActivity
import com.taltator.skylabgps.vts.R
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/** Hands a server answer to [onResponse]; a failed request shows the screen's error message. */
abstract class BaseObserver<T : Any>(private val activity: MapBaseActivity) : Observer<T> {

    /**
     * Declared nullable, yet onNext never passes null, since RxJava 2 forbids null items.
     */
    abstract fun onResponse(response: T?)

    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) = onResponse(t)

    /**
     * Every failure, network or parsing, gets the same message. showProgress(false) comes first.
     */
    override fun onError(e: Throwable) {
        activity.showProgress(false)
        activity.showMessage(activity.getString(R.string.oops_something_wrong_server_internet))
    }

    override fun onComplete() {}
}
