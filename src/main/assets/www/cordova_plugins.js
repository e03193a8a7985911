cordova.define('cordova/plugin_list', function(require, exports, module) {
  module.exports = [
    {
      "id": "cqm-context.CQMContext",
      "file": "plugins/cqm-context/www/context.js",
      "pluginId": "cqm-context",
      "clobbers": [
        "cqm.context"
      ]
    },
    {
      "id": "cqm-user.CQMUser",
      "file": "plugins/cqm-user/www/user.js",
      "pluginId": "cqm-user",
      "clobbers": [
        "cqm.user"
      ]
    },
    {
      "id": "cqm-entitlement.CQMEntitlement",
      "file": "plugins/cqm-entitlement/www/entitlement.js",
      "pluginId": "cqm-entitlement",
      "clobbers": [
        "cqm.entitlement"
      ]
    },
    {
      "id": "cqm-device.CQMDevice",
      "file": "plugins/cqm-device/www/device.js",
      "pluginId": "cqm-device",
      "clobbers": [
        "cqm.device"
      ]
    },
    {
      "id": "cqm-application.CQMApplication",
      "file": "plugins/cqm-application/www/application.js",
      "pluginId": "cqm-application",
      "clobbers": [
        "cqm.application"
      ]
    }
  ];
  module.exports.metadata = {};
});
