// Stand-in for the Bootpay SDK's event listener (a payment service, not served here).
package kr.co.bootpay.listener;

public interface EventListener {
    void onError(String data);

    void onCancel(String data);

    void onReady(String data);

    void onConfirm(String data);

    void onDone(String data);

    void onClose(String data);
}
