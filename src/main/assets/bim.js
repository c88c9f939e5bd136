// Page functions that the app's Java side calls, shared by the app's pages.
var bim = window.bim || {};
bim.native = bim.native || {};
bim.app = bim.app || {};

// A plugin's result: shown in the page's #result
bim.native.handleCallback = function (data) {
    var result = document.getElementById('result');
    if (result) {
        result.textContent = typeof data === 'string' ? data : JSON.stringify(data);
    }
};

// Registers a plugin and calls its method; native.plugin reads the plugin's entry in plugins.json
bim.plugin = {
    call: function (name, method, params) {
        window.native.load(JSON.stringify({name: name, callback: 'bim.native.handleCallback'}));
        window.native.plugin(JSON.stringify({name: name, method: method, callback: 'bim.native.handleCallback',
            params: params || '{}'}));
    }
};

// Android's back button: back to the previous page
bim.app.storyboard = {
    goBack: function () {
        window.native.goBackPlugin();
    }
};
