// 三个模块页共用：显示地址中的 module，通过 JS 桥取用户信息，返回键由页面决定关闭窗口
var query = {};
location.search.substring(1).split('&').forEach(function (pair) {
  var i = pair.indexOf('=');
  if (i > 0) query[decodeURIComponent(pair.substring(0, i))] = decodeURIComponent(pair.substring(i + 1));
});
document.getElementById('module').textContent = '模块 ' + (query.module || '');
document.title = query.module || '模块';

function onBridgeReady(bridge) {
  bridge.registerHandler('backEvent', function (data, respond) {
    respond({});
    bridge.callHandler('closeWindow', {}, function () {});
  });
  bridge.registerHandler('updateLocation', function (data, respond) {
    var fix = JSON.parse(data);
    document.getElementById('location').textContent = fix.isSuccess
      ? '位置 ' + fix.latitude + ', ' + fix.longitude + ' ' + fix.city : '定位失败 ' + fix.errMsg;
    respond({});
  });
  bridge.callHandler('getUserInfo', {}, function (data) {
    var info = JSON.parse(data).userInfo || {};
    if (typeof info === 'string') info = JSON.parse(info);
    document.getElementById('user').textContent = '当前用户 ' + (info.name || info.logid || '');
  });
}

if (window.WebViewJavascriptBridge) {
  onBridgeReady(window.WebViewJavascriptBridge);
} else {
  document.addEventListener('WebViewJavascriptBridgeReady', function () {
    onBridgeReady(window.WebViewJavascriptBridge);
  }, false);
}
