/*
 * Concrete database whose overrides hand back fixed setup data: two table names with empty column
 * and index maps, an open delegate bound to this instance, empty collections, and one class
 * mapping for CatalogDao.
 */
package com.bs3001.korean;

import a4.u_2;

import d1.e_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import n4.m_2;

import u0.b0_2;
import u0.h_2;

import catalog.CatalogDao;

import z3.j_2;

public final class CatalogSnapshotDatabase_Impl extends CatalogSnapshotDatabase {
  /**
   * Built once per database from an e_2 holding this instance; catalogDao reads it back.
   */
  public final j_2 catalogDaoLazy = new j_2(
      new e_2(9, this));

  @Override
  public final h_2 e() {
    LinkedHashMap columnsByTable = new LinkedHashMap<>();
    LinkedHashMap indicesByTable = new LinkedHashMap<>();
    // Both maps stay empty, so only the two table names carry information.
    return new h_2(this, columnsByTable, indicesByTable, "dynamic_catalog_items", "dynamic_catalog_state");
  }

  @Override
  public final b0_2 f() {
    return new catalog.CatalogOpenDelegate(this);
  }

  @Override
  public final List d(final LinkedHashMap autoMigrationSpecs) {
    return new ArrayList<>();
  }

  @Override
  public final Set l() {
    return new LinkedHashSet<>();
  }

  @Override
  public final LinkedHashMap n() {
    final LinkedHashMap map = new LinkedHashMap<>();
    map.put(m_2.a(CatalogDao.class), u_2.e);
    return map;
  }

  @Override
  public final CatalogDao catalogDao() {
    // The cast relies on the e_2 wrapped in catalogDaoLazy producing a CatalogDao.
    return (CatalogDao) catalogDaoLazy.getValue();
  }
}
