/*
 * Wraps another SyncStrategy and forwards each sync call to it unchanged, but first writes a phase
 * number into the wrapped object's sequenceKeeper field by reflection. The phases are 0 for
 * locally deleted, 1 for local modifications, 2 for remotely deleted and 3 for either
 * remote-modification overload, while resolveConflict passes through with no phase. The field is
 * looked up once in the constructor, and only when the wrapped object is a BaseStrategy. If it is
 * not, or the lookup throws, every phase write is skipped.
 */
package net.velvero.dromoris.service.task.autosync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.Map;

import net.velvero.dromoris.atom.Entry;
import net.velvero.dromoris.provider.DataStoreManager;
import net.velvero.dromoris.util.Filter;
import net.velvero.gdata.BaseStrategy;
import net.velvero.gdata.DataFormatException;
import net.velvero.gdata.OnlineServiceException;
import net.velvero.gdata.SyncStrategy;
import net.velvero.util.Util;

/**
 * Sync strategy wrapper that delegates to the wrapped strategy and keeps its
 * operation sequence in step
 */
public class StrategyStub extends BaseStrategy
{
  private SyncStrategy strategy;
  /**
   * Null when the wrapped strategy is not a BaseStrategy or the lookup threw; setOperationSequence
   * then does nothing.
   */
  private Field sequenceKeeper;

  public StrategyStub(SyncStrategy strategy)
  {
    this.strategy = strategy;
    try
    {
      if (strategy instanceof BaseStrategy)
      {
        // If wrapped strategy was changed 'sequence' field will be also
        // changed
        // so in this case we must update our 'sequence' value properly too
        sequenceKeeper = BaseStrategy.class.getDeclaredField("sequenceKeeper");
        // setAccessible lets set() write the field even when BaseStrategy does not expose it.
        sequenceKeeper.setAccessible(true);
      }
    }
    catch (Exception e)
    {
      // A failed lookup is only logged; the stub still delegates every call, just without phase
      // writes.
      Util.warn("No sequence field found !?", e);
    }
  }

  @Override
  protected void setOperationSequence(int sequence)
  {
    // Does not call the superclass version, so the phase lands on the wrapped strategy only, never
    // on this stub; errors from set() are ignored.
    if (sequenceKeeper != null)
      try
      {
        sequenceKeeper.set(strategy, sequence);
      }
      catch (Exception e)
      {
      }
  }

  @Override
  public int resolveConflict(Context context, DataStoreManager db, Entry remoteEntry, Cursor localCursor, Entry localEntry, Map<String, Integer> map, Uri contentUri)
      throws OnlineServiceException, DataFormatException
  {
    return strategy.resolveConflict(context, db, remoteEntry, localCursor, localEntry, map, contentUri);
  }

  @Override
  public int syncLocallyDeleted(Context context, DataStoreManager db, Cursor cursor) throws OnlineServiceException, DataFormatException, InterruptedException
  {
    setOperationSequence(0);
    return strategy.syncLocallyDeleted(context, db, cursor);
  }

  @Override
  public int syncLocalModifications(Context context, DataStoreManager db, Cursor cursor, Uri contentUri, String[] projection) throws OnlineServiceException, DataFormatException,
      InterruptedException
  {
    setOperationSequence(1);
    return strategy.syncLocalModifications(context, db, cursor, contentUri, projection);
  }

  @Override
  public int syncRemotelyDeleted(Context context, DataStoreManager db, Cursor cursor, Uri contentUri) throws OnlineServiceException, DataFormatException, InterruptedException
  {
    setOperationSequence(2);
    return strategy.syncRemotelyDeleted(context, db, cursor, contentUri);
  }

  @Override
  public int syncRemoteModifications(Context context, DataStoreManager db, Uri contentUri, String[] columns, String[] projection, Filter filter) throws OnlineServiceException,
      DataFormatException
  {
    setOperationSequence(3);
    return strategy.syncRemoteModifications(context, db, contentUri, columns, projection, filter);
  }

  @Override
  public int syncRemoteModifications(Context context, DataStoreManager db, Uri contentUri, String[] columns, String[] projection, Filter filter, String owner)
      throws OnlineServiceException, DataFormatException
  {
    // RetrieveUpdatesTask calls this overload with a null owner.
    setOperationSequence(3);
    return strategy.syncRemoteModifications(context, db, contentUri, columns, projection, filter, owner);
  }
}
