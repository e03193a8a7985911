cordova.define("cqm-application.CQMApplication", function(require, exports, module) {
// cqm.application.ACTION(success, error, args...) runs the app's CQMApplication plug-in (res/xml/config.xml).
var exec = require('cordova/exec');
function call(action) {
  return function (success, error) {
    exec(success, error, 'CQMApplication', action, Array.prototype.slice.call(arguments, 2));
  };
}
module.exports = {
  getApplicationInfo: call('getApplicationInfo'),
  watchApplicationInfo: call('watchApplicationInfo')
};
});
