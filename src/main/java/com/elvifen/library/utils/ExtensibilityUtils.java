package com.elvifen.library.utils;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicContent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This util manages a boolean flag allowing or disallowing extensibility within the app.
 */
@Singleton
public class ExtensibilityUtils
{
   @Inject PreferencesService _preferencesService;

   /** Construct and inject Member Variables. */
   @Inject public ExtensibilityUtils()
   {}

   /**
    * Checks to see if this entity is allowed to use "allowed" plugins. First checks the stored preference; if it is not set,
    * it checks to see if the content is "trusted".
    * @param element the content element to check
    */
   public boolean isExtensibilityEnabled(ContentElement element)
   {
      // A stored preference wins in both directions. The trust check runs only when the preference
      // is unset (null).
      Boolean userAllowed = _preferencesService.getBoolean("EnableExtensibility");

      // Elements that are not DynamicContent default to disabled.
      boolean isEnabled = (userAllowed != null)
         ? userAllowed
         : (element instanceof DynamicContent) ? ((DynamicContent)element).isTrusted() : false;
         // element is dereferenced here on every path, so it must not be null.
         DpsLog.v(DpsLogCategory.PLUGIN,"%s isExtensibilityEnabled=%b",element.getEntityId(),isEnabled);
      return isEnabled;
   }
}
