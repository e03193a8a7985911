/*
 * Fetches articles.json from a given server and parses it into article descriptors. The HTTP call
 * runs on the injected background executor while the calling thread waits on a latch until the
 * task finishes.
 */
package com.elvifen.library.utils;

import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadAndParseArticlesJsonOperation {
    @Inject HttpUtils _httpUtils;
    @Inject ArticlesJsonParser _articlesJsonParser;
    @Inject BackgroundExecutor _executor;

    /**
     * Written by the background task and read by execute after the latch opens. countDown
     * happening before await returns makes the write visible to the read.
     */
    private ArrayList<ArticleDescriptor> _articleDescriptors;

    public ArrayList<ArticleDescriptor> execute(final String server) {
        final CountDownLatch _latch = new CountDownLatch(1);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                String articlesJsonUrl = "http://" + server + "/articles.json";
                try {
                    Request request = _httpUtils.createRequestBuilder().url(articlesJsonUrl).build();
                    Response response = _httpUtils.getHttpClient().newCall(request).execute();
                    ResponseBody body = response.body();
                    try {
                        if (response.isSuccessful()) {
                            // Set only for a successful response. On any other status or an
                            // IOException, it keeps its earlier value, which is null for a new
                            // operation.
                            _articleDescriptors = _articlesJsonParser.parse(body.byteStream());
                        }
                    } finally {
                        if (body != null) {
                            body.close();
                        }
                    }
                } catch (IOException ignored) {
                } finally{
                    // Counted down in finally, so execute is released even when parsing throws an
                    // unchecked exception.
                    _latch.countDown();
                }
            }
        });

        try {
            _latch.await();
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag and returns null. The background task is not cancelled.
            Thread.currentThread().interrupt();
            return null;
        }

        return _articleDescriptors;
    }
}
