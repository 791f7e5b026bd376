package cz.ixvevan.antigravity_smart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Tlačítka ZVEDNOUT / ODMÍTNOUT na kartě příchozího hovoru. */
class CallAssistActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            CallAssist.ACTION_ANSWER -> CallAssist.answer(context)
            CallAssist.ACTION_REJECT -> CallAssist.reject(context)
            else -> return
        }
        CallAssist.dismiss(context)
    }
}
