package com.elvifen.library.webview;

import com.elvifen.library.collectionview.gesture.DpsGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A members injector binding for
 * {@link com.elvifen.library.webview.JavascriptEventToViewerGesture}.
 * @generated
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
	private Binding<DpsGestureDetector> _centralGestureDetector;

	public JavascriptEventToViewerGesture$$InjectAdapter() {
		super(null, "members/com.elvifen.library.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.elvifen.library.collectionview.gesture.DpsGestureDetector", JavascriptEventToViewerGesture.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_centralGestureDetector);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(JavascriptEventToViewerGesture object) {
		object._centralGestureDetector = _centralGestureDetector.get();
	}
}
