cordova.define("cqm-device.CQMDevice", function(require, exports, module) {
// cqm.device.ACTION(success, error, args...) runs the app's CQMDevice plug-in (res/xml/config.xml).
var exec = require('cordova/exec');
function call(action) {
  return function (success, error) {
    exec(success, error, 'CQMDevice', action, Array.prototype.slice.call(arguments, 2));
  };
}
module.exports = {
  getDeviceInfo: call('getDeviceInfo')
};
});
