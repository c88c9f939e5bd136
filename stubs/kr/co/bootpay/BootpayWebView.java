// Stand-in for the Bootpay SDK's payment WebView (a payment service, not served here). It answers
// unpaid: it reports no event of its own, and only a test's own call hands one to the listener.
package kr.co.bootpay;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import kr.co.bootpay.listener.EventListener;

public class BootpayWebView extends WebView {
    private EventListener listener;

    public BootpayWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResponseListener(EventListener listener) {
        this.listener = listener;
    }

    public EventListener getOnResponseListener() {
        return listener;
    }
}
