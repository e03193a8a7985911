cordova.define("cqm-user.CQMUser", function(require, exports, module) {
// cqm.user.ACTION(success, error, args...) runs the app's CQMUser plug-in (res/xml/config.xml).
var exec = require('cordova/exec');
function call(action) {
  return function (success, error) {
    exec(success, error, 'CQMUser', action, Array.prototype.slice.call(arguments, 2));
  };
}
module.exports = {
  getUserInfo: call('getUserInfo'),
  watchUserInfo: call('watchUserInfo'),
  launchSignInUX: call('launchSignInUX'),
  signOut: call('signOut'),
  refreshSignIn: call('refreshSignIn'),
  setAuthToken: call('setAuthToken')
};
});
