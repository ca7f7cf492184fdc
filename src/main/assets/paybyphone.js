javascript:(function() {
    var style = document.getElementById('injected-style');
    if (!style) {
        style = document.createElement('style');
        style.id = 'injected-style';
        (document.head || document.documentElement).appendChild(style);
    }
    style.textContent = '{{cssText}}';
})();
