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

// Registers a plugin and calls its method in the shape native.plugin reads: the call carries the
// plugin's entry of plugins.json
bim.plugin = {
    call: function (entry, method, params) {
        var name = Object.keys(entry)[0];
        window.native.load(JSON.stringify({name: name, callback: 'bim.native.handleCallback'}));
        var call = {name: name, method: method, callback: 'bim.native.handleCallback', params: params || '{}',
            capability: entry[name].capability};
        call[name] = {id: entry[name].id};
        window.native.plugin(JSON.stringify(call));
    }
};

// Android's back button: back to the previous page
bim.app.storyboard = {
    goBack: function () {
        window.native.goBackPlugin();
    }
};
