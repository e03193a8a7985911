cordova.define("cqm-entitlement.CQMEntitlement", function(require, exports, module) {
// cqm.entitlement.ACTION(success, error, args...) runs the app's CQMEntitlement plug-in (res/xml/config.xml).
var exec = require('cordova/exec');
function call(action) {
  return function (success, error) {
    exec(success, error, 'CQMEntitlement', action, Array.prototype.slice.call(arguments, 2));
  };
}
module.exports = {
  getOffers: call('getOffers'),
  purchaseOffer: call('purchaseOffer'),
  getSubscriptionInfo: call('getSubscriptionInfo'),
  restorePurchases: call('restorePurchases')
};
});
