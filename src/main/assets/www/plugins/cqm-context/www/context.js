cordova.define("cqm-context.CQMContext", function(require, exports, module) {
// cqm.context.ACTION(success, error, args...) runs the app's CQMContext plug-in (res/xml/config.xml).
var exec = require('cordova/exec');
function call(action) {
  return function (success, error) {
    exec(success, error, 'CQMContext', action, Array.prototype.slice.call(arguments, 2));
  };
}
module.exports = {
  getInfo: call('getInfo'),
  getThumbnailImage: call('getThumbnailImage'),
  getBackgroundImage: call('getBackgroundImage'),
  getSocialSharingImage: call('getSocialSharingImage'),
  getEntity: call('getEntity'),
  getChildren: call('getChildren'),
  getNextPage: call('getNextPage'),
  getEntitlementInfo: call('getEntitlementInfo'),
  getContentLocation: call('getContentLocation'),
  getEntityStatus: call('getEntityStatus'),
  saveEntity: call('saveEntity'),
  archiveEntity: call('archiveEntity'),
  getSavedEntities: call('getSavedEntities')
};
});
