package com.elvifen.library.model.preflight;

import com.elvifen.library.MainApplication;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A publication represents the title, permissions and an identifier for the publication.
 */
public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {

	private static final long serialVersionUID = 1L;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	NetworkExecutor _netExecutor;
	@Inject
	SettingsService _settingsService;
	@Inject
	HttpUtils _httpUtils;
	@Inject
	static SignalFactory _signalFactory;

	private SignalFactory.SignalImpl<String> _logoChanged = null;
	private ArrayList<String> _permissions = null;
	private AtomicBoolean _isRecent = new AtomicBoolean(false);
	private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
	private AtomicBoolean _isLogoUrlUpdating = new AtomicBoolean(false);
	private UnversionedReference<Publication> _edsPublication = null;
	private Runnable _updateLogoUrlRunnable;

	/**
	 * The publication's id.
	 */
	private String _id;

	private String _title;
	private String _name;
	private String _href;
	private String _logoUrl;
	private String _logoEdgeAuthToken;

	/**
	 * Public constructor.
	 *
	 * @param id          the publications id
	 * @param title       the publications title
	 * @param name        an additional the name
	 * @param href        the publication's href, or null to derive it from the id
	 * @param permissions the pemrissions associated with this publication
	 */
	public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions) {
		_id = id;
		_title = title;
		_name = name;
		if (href != null) {
			_href = href;
		} else {
			_href = "/publication/" + id;
		}
		_permissions = permissions;
		// init() must run before the next line because it injects _settingsService. With id "abc"
		// and a null href, the result is "/publication/abc?deviceSegment=" followed by the segment
		// name.
		init();
		_href += "?deviceSegment=" + _settingsService.getSegmentName();
	}

	/**
	 * Performs dependency injection and instantiates signals and saved data. Pulled into a method
	 * because constructor isn't called when objects are de-serialized.
	 */
	private void init() {
		// Deserialization skips the constructor and field initializers, so injection, the signal
		// and the flags are set up here for both paths. A deserialized instance gets a new signal
		// with no listeners.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_logoChanged = _signalFactory.createSignal();
		_isRecent = new AtomicBoolean(false);
		_hasLoadedEdsPublication = new AtomicBoolean(false);
		_isLogoUrlUpdating = new AtomicBoolean(false);
		_updateLogoUrlRunnable = new Runnable() {
			@Override
			public void run() {
				Response response = null;
				try {
					Request request = _httpUtils.createRequestBuilder()
							.url(_settingsService.getDeliveryEndpoint() +
									"/publication/" +
									_id + "/logo")
							.build();
					// Redirects are not followed so that the Location header can be read.
					response = _httpUtils.getHttpClient().newBuilder()
							.followRedirects(false).build().newCall(request).execute();
					if (response.isRedirect()) {
						String fullUrl = response.header("Location");
						// A relative Location is resolved against the request url; an absent one
						// leaves the logo as it is.
						HttpUrl parsedUrl = fullUrl != null ? response.request().url().resolve(fullUrl) : null;
						if (parsedUrl == null) {
							return;
						}
						fullUrl = parsedUrl.toString();
						// For a Location of "x/logo.png?edgeAuthToken=t", the stored url is
						// "x/logo.png" and the token is "t".
						int queryStart = fullUrl.lastIndexOf("?");
						String urlWithoutQueryParams = queryStart >= 0 ? fullUrl.substring(0, queryStart) : fullUrl;
						String edgeAuthToken = parsedUrl.queryParameter("edgeAuthToken");
						setLogo(urlWithoutQueryParams, edgeAuthToken);
					}
				} catch (IOException e) {
					DpsLog.d(DpsLogCategory.PREFLIGHT, "Logo check failed for %s", _id);
				} finally {
					// Closing the body releases the connection.
					if (response != null && response.body() != null) {
						response.body().close();
					}
					// Runs on both success and failure. A later refreshLogo() can then start
					// again, and isRecent() turns true even when the check failed.
					_isLogoUrlUpdating.set(false);
					_isRecent.set(true);
				}
			}
		};
	}

	/**
	 * This is the place where you can control the writing of data.
	 *
	 * @param out
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Field order here must match readObject exactly. New fields go at the end so older
		// streams can still be read.
		out.writeLong(serialVersionUID);
		out.writeObject(_id);
		out.writeObject(_title);
		out.writeObject(_name);
		out.writeObject(_href);
		out.writeObject(_permissions);
		out.writeObject(_logoUrl);
		out.writeObject(_logoEdgeAuthToken);
	}

	/**
	 * Overriding this method allows you to define new default values for fields missing in the
	 * InputStream that were added in later versions
	 *
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Discards the leading version long written by writeObject.
		in.readLong();
		_id = (String) in.readObject();
		_title = (String) in.readObject();
		_name = (String) in.readObject();
		// The stored href already carries the deviceSegment query, so it is not appended again.
		_href = (String) in.readObject();

		_permissions = (ArrayList<String>) in.readObject();
		// On any failure both logo fields stay null and init() still runs.
		try { // Logo fields may be missing from older serialized data
			_logoUrl = (String) in.readObject();
			_logoEdgeAuthToken = (String) in.readObject();
		} catch (Exception ignored) {
		}
		init();
	}

	/**
	 * Alphabetical comparison.
	 *
	 * @param another what to compare to.
	 * @return Comparison of two strings.
	 */
	@Override
	public int compareTo(PreflightPublication another) {
		// Case-insensitive; both titles must be non-null.
		return _title.compareToIgnoreCase(another._title);
	}

	/**
	 * returns the publication id.
	 *
	 * @return the publication id.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Returns the publication title.
	 *
	 * @return the publication title.
	 */
	public String getTitle() {
		return _title;
	}

	/**
	 * Returns the url of the logo.
	 *
	 * @return the url of the logo.
	 */
	public String getLogoUrl() {
		return _logoUrl;
	}

	/**
	 * Sets the logo and dispatches a LogoChanged signal, but returns immediately if the url and
	 * token are unchanged.
	 *
	 * @param url       the url of the new logo
	 * @param edgeToken the edge token for the new logo
	 */
	public void setLogo(String url, String edgeToken) {
		// Null-safe comparison. The signal fires only when the url or the token actually differs,
		// and any MasterAccount listening then marks itself for re-persisting.
		if (!Objects.equals(_logoUrl, url) || !Objects.equals(_logoEdgeAuthToken, edgeToken)) {
			_logoUrl = url;
			_logoEdgeAuthToken = edgeToken;
			_logoChanged.dispatch(_logoUrl);
		}
	}

	/**
	 * Returns the authorization token for the delivery of the logo.
	 *
	 * @return the authorization token for the delivery of the logo.
	 */
	public String getLogoEdgeAuthToken() {
		return _logoEdgeAuthToken;
	}

	/**
	 * Gets the list of permissions for this publication.
	 *
	 * @return the list of permissions.
	 */
	public ArrayList<String> getPermissions() {
		return _permissions;
	}

	/**
	 * A signal for when the PreflightPublication logo changes
	 *
	 * @return the signal
	 */
	public Signal<String> getLogoChangedSignal() {
		return _logoChanged;
	}

	/**
	 * @return if the logo of this publication has been checked since it was initialized
	 */
	public boolean isRecent() {
		return _isRecent.get();
	}

	/**
	 * Gets the UnversionedReference of the edsPublication. Loads it from the database by a urn made
	 * from this's id, or creates and persists a new Publication if none is stored.
	 *
	 * @return the UnversionedReference of the edsPublication.
	 */
	public UnversionedReference<Publication> getEdsPublication() {
		synchronized (_hasLoadedEdsPublication) {
			// The lookup runs at most once per instance. The flag stays set even if the query
			// fails, and the result is reused after that.
			if (_hasLoadedEdsPublication.compareAndSet(false, true)) {
				// For example, id "abc" is looked up as "urn:abc".
				String projectId = "urn:" + _id;
				synchronized (UnversionedReference.DATABASE_LOCK) {
					try {
						_edsPublication = (UnversionedReference<Publication>) UnversionedReference.getDao()
								.queryForId(projectId);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e,
								"Unable to load unversioned Publication reference from database");
					}
				}

				// If there is no stored reference or the query failed, a new Publication is
				// created from the id and href and persisted in the background.
				if (_edsPublication == null) {
					Publication publication = _entityFactory.createPublication(_id, _href);
					publication.backgroundPersist();
					_edsPublication = publication.getPublication();
				}
			}
		}
		return _edsPublication;
	}

	/**
	 * Requests this publication's logo endpoint without following redirects and, on a redirect,
	 * takes the logo url and edge auth token from the redirect location. Does nothing if a refresh
	 * is already running. If the logo changes, _logoChanged notifies subscribers.
	 */
	public void refreshLogo() {
		// At most one logo request is in flight at a time. The runnable clears the flag when it
		// finishes.
		if (_isLogoUrlUpdating.compareAndSet(false, true)) {
			_netExecutor.execute(_updateLogoUrlRunnable);
		}
	}
}
