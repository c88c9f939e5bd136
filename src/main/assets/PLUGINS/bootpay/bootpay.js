// Injected into bootpay.html: pgTest(params) starts the payment with the gateway and hands each of
// its events, as JSON, to the payment WebView's bridge.
function pgTest(params) {
    var send = function (event) {
        return function (data) {
            window.Android[event](JSON.stringify(data || {event: event}));
        };
    };
    BootPay.request(params).error(send('error')).cancel(send('cancel')).ready(send('ready'))
        .confirm(send('confirm')).close(send('close')).done(send('done'));
}
