/*
 * Dagger binding that can both build a RendererFactory and inject an existing one. The background
 * executor is the sole constructor argument, while the other four services are set as fields
 * afterwards. attach must run before get or injectMembers, since both read the bindings it
 * resolves, and getDependencies reports those bindings split by how they are used.
 */
package com.elvifen.library.content;

import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.pdf.PdfManager;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * GENERATED FILE. DO NOT MODIFY.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<PdfManager> _pdfManager;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;

  public RendererFactory$$InjectAdapter() {
    // Offers both a provide key and a members key; true marks the binding as a singleton, matching
    // the @Singleton class.
    super("com.elvifen.library.content.RendererFactory", "members/com.elvifen.library.content.RendererFactory", true, RendererFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elvifen.library.utils.concurrent.BackgroundExecutor", RendererFactory.class, getClass().getClassLoader());
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.elvifen.library.pdf.PdfManager", RendererFactory.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elvifen.library.image.BitmapFactory", RendererFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elvifen.library.utils.concurrent.ThreadUtils", RendererFactory.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elvifen.library.utils.FileUtils", RendererFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into getBindings and field dependencies into
    // injectMembersBindings, so the graph can tell what construction needs from what injection
    // needs.
    getBindings.add(_executor);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public RendererFactory get() {
    // Fields are injected only after the constructor returns, so they are still null while the
    // RendererFactory constructor runs; that constructor uses only the executor.
    RendererFactory result = new RendererFactory(_executor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RendererFactory object) {
    object._pdfManager = _pdfManager.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
