/*
 * Keeps one running interval in timer and posts each tick's count to timerData, which observers
 * read; clearing the ViewModel stops the interval.
 */
package app.resources.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/** Ticks on the main thread every period; the tick count is the data. */
class TimerViewModel : ViewModel() {

    private val timerData = MutableLiveData<Long>()
    private var timer: Disposable? = null

    fun getTimerData(): MutableLiveData<Long> = timerData

    fun startTimer(delay: Long, period: Long) {
        // Stops any earlier timer, so a restart counts from 0 again: a delay of 1000 and a period
        // of 500 give 0 at 1 s, then 1 at 1.5 s.
        timer?.dispose()
        // interval ticks on a background scheduler, and LiveData's value may be set only on the
        // main thread, so observeOn is needed.
        timer = Observable.interval(delay, period, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { timerData.value = it }
    }

    override fun onCleared() {
        timer?.dispose()
    }
}
