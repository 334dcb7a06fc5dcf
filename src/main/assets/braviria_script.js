<script>
/* Page-side objects of the SDK's bridges: the ad's template listens with APTVideo.on("start", fn),
   and the SDK calls APTVideo.onEvent(name, data). The native calls stay on window.APTEnvAndroid,
   window.APTVideoAndroid and window.APTEventAndroid. */
(function () {
  function channel(name, bridge) {
    var listeners = {};
    window[name] = {
      bridge: bridge,
      on: function (event, fn) {
        (listeners[event] = listeners[event] || []).push(fn);
      },
      onEvent: function (event, data) {
        (listeners[event] || []).concat(listeners["*"] || []).forEach(function (fn) {
          fn(data, event);
        });
      }
    };
  }
  channel("APTEnv", window.APTEnvAndroid);
  channel("APTVideo", window.APTVideoAndroid);
  channel("AptEvent", window.APTEventAndroid);
})();
</script>
