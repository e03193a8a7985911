/*
 * Asks the user to confirm a pin-state change for one collection, choosing between an unpin prompt
 * and a repin prompt. showDialog stores the element id and collection id in the arguments under
 * the "PinCollectionDialog" tag. The constructor injects services from the static application, so
 * they are ready before onCreateDialog reloads both objects and inspects the collection's pin
 * state and its last pin operation. The resulting resumeDownload flag decides what the buttons do:
 * repin directly, or call unpinAllCollectionVersions on the background executor.
 */
package com.elvifen.library.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.operation.pinning.PinCollectionOperationList;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;

import javax.inject.Inject;

public class PinCollectionDialogFragment extends DialogFragment  {

    @Inject
    PinManager _pinManager;
    @Inject
    BackgroundExecutor _executor;
    @Inject DatabaseUtils _databaseUtils;

    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;
    
    /**
     * A null activity makes this a no-op; both collectionElement and collection must be non-null
     * because their ids are read.
     */
    public static void showDialog(final Activity activity, final CollectionElement collectionElement, final FilteredCollection collection)
    {
        final FragmentManager fm = (activity == null) ? null : activity.getFragmentManager();

        if (fm != null)
        {
            // Only add the dialog if it isn't already shown in the activity
            Fragment contentDialog = fm.findFragmentByTag("PinCollectionDialog");

            if (contentDialog == null)
            {
                final PinCollectionDialogFragment dialogFragment = new PinCollectionDialogFragment();
                final Bundle bundle = new Bundle();
                bundle.putInt("collectionElementId", collectionElement.getId());
                bundle.putString("collectionId", collection.getId());

                dialogFragment.setArguments(bundle);
                dialogFragment.show(fm, "PinCollectionDialog");
                // Commits immediately so a quick second call sees the tag and adds no second
                // dialog.
                fm.executePendingTransactions();
            }
        }
    }

    /**
     * Injects in the constructor, which the platform also uses when recreating the fragment, so
     * fields are set before any lifecycle callback.
     */
    public PinCollectionDialogFragment()
    {
        final MainApplication mainApplication = MainApplication.getApplication();
        mainApplication.getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Bundle arguments = getArguments();

        if(arguments != null)
        {
            // The -1 default turns a missing key into the IllegalStateException branch below.
            final Integer id = arguments.getInt("collectionElementId", -1);
            if(id != -1)
            {
                // The DAO lookup holds the shared CollectionElement.DATABASE_LOCK, serializing it
                // with other code synchronized on that lock.
                synchronized(CollectionElement.DATABASE_LOCK)
                {
                    try
                    {
                        _collectionElement = CollectionElement.getDao().queryForId(id);
                    }
                    catch(SQLException e)
                    {
                        // the element stays unset if the lookup fails
                    }
                }
            }
            else
            {
                throw new IllegalStateException("Bundle should contain a CollectionElement Id");
            }
			
            String collectionId = arguments.getString("collectionId");
            if(collectionId != null)
            {
            	_collection = _databaseUtils.getFilteredCollection(collectionId);
            }
            else
            {
                throw new IllegalStateException("Bundle should contain a Collection Id");
            }
        }
        else
        {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        final AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
        final Resources resources = getResources();
        int positiveBtnCaptionResourceId;
        int negativeBtnCaptionResourceId;
        String message;
        // Final so the button listeners can capture it; true means confirming repins the
        // collection and declining cancels it, while false means confirming unpins it. PINNED
        // gives false, PINNED_WITH_ERROR gives true, and otherwise a FAILED last pin operation
        // gives true and anything else gives false.
        final Boolean resumeDownload;
        if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED))
        {
            resumeDownload =  false;
            // Only this message is formatted, inserting the collection title into the string
            // resource.
            message = String.format(resources.getString(R.string.unpin_pinned_collection), _collection.getTitle());
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
        }
        else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
        {
            resumeDownload =  true;
            message = resources.getString(R.string.repin_failed_collection_content_not_found);
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
        }
        else
        {
            // Check if this collection is unpinned due to any error in last pinning operation.
            final PinCollectionOperationList pinOperation = _pinManager.getPinOperation(_collection);
            // The failed-operation path is taken only for an operation that exists and is in the
            // FAILED state; otherwise the collection is treated as pinning in progress and the
            // prompt offers to unpin it.
            if (pinOperation != null && OperationState.FAILED == pinOperation.getState())
            {
                final Throwable t = pinOperation.getThrowable();
                // Only a DistributionException with NETWORK_UNAVAILABLE selects the no-internet
                // text; any other throwable, including null, selects the content-not-found text.
                if (t instanceof DistributionException &&
                    ((DistributionException) t).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
                {
                    message = resources.getString(R.string.repin_failed_collection_no_internet);
                }
                else
                {
                    message = resources.getString(R.string.repin_failed_collection_content_not_found);
                }
                DpsLog.d(DpsLogCategory.PINNING,"Pin dialog showing message %s due to throwable %s and error code %s",message, t, t instanceof  DistributionException ? ((DistributionException) t).getErrorCode() : null);
                resumeDownload =  true;
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            }
            else
            {
                resumeDownload =  false;
                message = resources.getString(R.string.unpin_inprogress_collection);
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            }
        }

        // Html.fromHtml lets the string resources carry markup in the message.
        adBuilder.setMessage(Html.fromHtml(message));
        adBuilder.setPositiveButton(positiveBtnCaptionResourceId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                if (resumeDownload)   // user confirmed repin
                {
                    // Repinning is started directly from the click callback, unlike both unpin
                    // paths, which go through the executor.
                    _pinManager.pinCollection(_collectionElement, _collection, false);
                }
                else   // user confirmed unpin
                {
                    // Unpinning happens in the background.
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The confirm-unpin path passes true, while declining a repin passes
                            // false.
                            _pinManager.unpinAllCollectionVersions(_collection, true);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
        adBuilder.setNegativeButton(negativeBtnCaptionResourceId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                if (resumeDownload)   // user declined repin
                {
                    // Canceling the download happens in the background.
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _pinManager.unpinAllCollectionVersions(_collection, false);
                        }
                    });
                }

                dialog.dismiss();
            }
        });

        final AlertDialog ad = adBuilder.create();
        // The message TextView is looked up only after show(), because the alert builds its views
        // when first shown and an earlier lookup would return null.
        ad.show();

        final TextView messageTextView = (TextView)ad.findViewById(android.R.id.message);
        // Centres the message text.
        messageTextView.setGravity(Gravity.CENTER);

        return ad;
    }
}
