package com.elvifen.library.utils;

import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

/**
 * Utility class for exception handling methods.
 */
@Singleton
public class ExceptionUtils
{
   private final NetworkUtils _networkUtils;
   private final FileUtils _fileUtils;

   /**
    * Constructs a new ExceptionUtils object.
    * @param networkUtils The network utilities.
    * @param fileUtils The file utilities.
    */
   @Inject
   public ExceptionUtils(NetworkUtils networkUtils, FileUtils fileUtils)
   {
      _networkUtils = networkUtils;
      _fileUtils = fileUtils;
   }

   /**
    * Converts an IO exception to the Viewer exception.
    * @param e The IO exception to convert.
    * @return The Viewer exception.
    */
   public DistributionException convertIOException(IOException e)
   {
      // These exception types are classified as network failures before connectivity is checked at
      // all.
      if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof InterruptedIOException || e instanceof SSLException)
      {
         return new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
      }
      else if (!_networkUtils.isOnline())
      {
         // An offline device reports a network failure even when the disk is also short of space.
         return new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
      }
      else if (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L)
      {
         // 30000000 is the threshold in whatever unit getAvailableSpaceOnSdCard returns. It is
         // checked only while online.
         return new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "Out of disk space error", e, null, -1);
      }
      return new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "Unknown Error", e, null, -1);
   }

   /**
    * The possible types of download failures.
    */
   public enum DownloadFailureType
   {
      NETWORK,
      FULL_DISK,
      AUTHENTICATION,
      OTHER
   }

   /**
    * Gets the type of failure for the given error.
    * @param t The error.
    * @return The type of failure.
    */
   public DownloadFailureType getDownloadFailureType(Throwable t)
   {
      if (t instanceof DistributionException)
      {
         DistributionException exception = (DistributionException) t;
         ViewerExceptionCode code = exception.getErrorCode();
         // The error code is checked before the response code, so a NETWORK_UNAVAILABLE exception
         // carrying 401 is still NETWORK.
         if (code == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            return DownloadFailureType.NETWORK;
         else if (code == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD)
            return DownloadFailureType.FULL_DISK;
         int responseCode = exception.getResponseCode();
         if (responseCode == 401 || responseCode == 403)
            return DownloadFailureType.AUTHENTICATION;
      }
      // Anything else, including null and any non-DistributionException, is OTHER.
      return DownloadFailureType.OTHER;
   }
}
