/*
 * Declares the abstract database: a volatile shared instance field, a static x_2 built once, the
 * abstract catalogDao accessor and a version 1 to 2 migration.
 */
package com.bs3001.korean;

import androidx.fragment.app.x_2;

import u0.w_2;

import catalog.CatalogDao;
import catalog.CatalogMigration;

public abstract class CatalogSnapshotDatabase extends w_2 {

  public static volatile CatalogSnapshotDatabase instance;

  public static final x_2 lockStripes = new x_2(28);

  public abstract CatalogDao catalogDao();

  public static final CatalogMigration MIGRATION_1_2 = new CatalogMigration(1, 2);
}
