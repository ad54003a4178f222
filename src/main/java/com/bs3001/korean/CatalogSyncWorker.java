/*
 * Runs one catalog sync as a coroutine worker. It resolves the repository and catalog key, seeds
 * local storage, then fetches the remote catalog, conditionally on the stored etag, and passes the
 * outcome to a CatalogUpdateTask. A failed fetch is tolerated only when a snapshot revision is
 * already stored. Every exception ends in the outer catch, which logs and returns q_2; otherwise
 * r_2 is returned.
 */
package com.bs3001.korean;

import android.content.Context;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import java.io.File;

import k1.b0_2;
import k1.f_2;
import k1.q_2;
import k1.r_2;

import catalog.CatalogBootstrap;
import catalog.CatalogClient;
import catalog.CatalogKeys;
import catalog.CatalogRepository;
import catalog.CatalogRepositoryFactory;
import catalog.CatalogUpdateTask;
import catalog.RemoteCatalog;
import catalog.SnapshotStore;
import catalog.TaskRunner;

import z3.h_2;
import z3.m_2;

public final class CatalogSyncWorker extends CoroutineWorker {
  public CatalogSyncWorker(Context appContext, WorkerParameters params) {
    super(appContext, params);
  }

  @Override
  public final Object c(f_2 $completion) {
    final CatalogRepositoryFactory factory = CatalogRepository.FACTORY;
    final Context appContext = getApplicationContext();
    final CatalogRepository repository = factory.get(appContext);
    // The key always comes from the fixed "en" and "topik-1" selection, not from worker input.
    final String catalogKey = CatalogKeys.of(
        repository.selection("en", "topik-1").pack);
    final SnapshotStore snapshotStore = new SnapshotStore(appContext);
    final CatalogClient client = new CatalogClient("https://catalog.example/wp-content/uploads/worddb-mobile", null, CatalogBootstrap.clientTag(appContext), new File(appContext.getCacheDir(), "catalog-downloads"), 2);
    Object result = null;
    try {
      // With an override source set, seeding, fetching and the update task are all skipped and the
      // worker still returns r_2.
      if (repository.overrideSource() == null) {
        CatalogBootstrap.seed(appContext, catalogKey, repository, snapshotStore);
        final String cachedEtag = snapshotStore.etag(catalogKey);
        final int cachedRevision = snapshotStore.revision(catalogKey);
        Object remoteResult = null;
        try {
          // A revision of 0 or below sends a null etag, so the fetch is unconditional; with
          // revision 3 the stored etag goes along.
          remoteResult = client.fetch(catalogKey, cachedRevision <= 0 ? null : cachedEtag);
        } catch (Throwable e) {
          remoteResult = b0_2.h(e);
        }
        Object catalog = null;
        // A non-null h_2.a result marks the fetch as failed; otherwise remoteResult itself is the
        // catalog.
        final Throwable fallbackThrowable = h_2.a(remoteResult);
        if (fallbackThrowable == null) {
          catalog = remoteResult;
        } else {
          // Without a stored snapshot there is nothing to fall back on.
          if (snapshotStore.revision(catalogKey) == 0) {
            throw fallbackThrowable;
          }
          catalog = null;
        }
        // On the tolerated-failure path the task receives a null catalog alongside the store, key
        // and client.
        TaskRunner.run(
            new CatalogUpdateTask(repository, (RemoteCatalog) catalog, snapshotStore, catalogKey, client));
      }
      result = m_2.a;
    } catch (Throwable e) {
      result = b0_2.h(e);
    }
    // Non-null here for the rethrown fetch error and for any exception from seeding, the store or
    // the task runner.
    final Throwable throwable = h_2.a(result);
    if (throwable == null) {
      final m_2 ignored = (m_2) result;
      return new r_2();
    }
    android.util.Log.w("BSKoreanCatalog", "Daily catalog sync failed", throwable);
    return new q_2();
  }
}
