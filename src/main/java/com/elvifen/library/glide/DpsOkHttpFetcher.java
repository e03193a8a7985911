package com.elvifen.library.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.elvifen.library.MainApplication;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.model.Entity;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 Fetches an image URL through OkHttp. For a content element's image the element's edge auth
 token goes with the request; the URL's own headers are always sent.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

    @Inject
    EntitlementHelper _entitlementHelper;

    private final GlideUrl _url;
    private InputStream _stream = null;
    private ResponseBody _responseBody = null;

    public DpsOkHttpFetcher(final GlideUrl url) {
        _url = url;

        // Inject dependencies.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        final Entity entity = (_url instanceof DpsGlideUrl) ? ((DpsGlideUrl) _url).getContentElement() : null;
        final Response response = _entitlementHelper.performGlideHttpRequest(_url.toStringUrl(), entity, _url.getHeaders()).response;

        _responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code() + " for " + _url.toStringUrl());
        }

        _stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), _responseBody.contentLength());
        return _stream;
    }

    @Override
    public void cleanup() {
        try {
            if (_stream != null) {
                _stream.close();
            }
        } catch (IOException e) {
            // Ignored: the stream is discarded anyway.
        }
        if (_responseBody != null) {
            _responseBody.close();
        }
    }

    @Override
    public String getId() {
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        // The request runs inside EntitlementHelper, which gives no call to cancel.
    }
}
