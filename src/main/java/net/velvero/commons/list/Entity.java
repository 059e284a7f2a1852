package net.velvero.commons.list;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Entities to be used with EntityAdapter
 * 
 */
public interface Entity {

  /**
   * Icon for this entity
   * 
   * @return Bitmap representing the icon for this entity or null
   */
  public Bitmap getIcon();

  /**
   * Icon for this entity
   * 
   * @return URI associated with this entity if it has not been loaded
   */
  public Uri getIconUri();

  /**
   * Title of the entity
   * 
   * @return Entity title
   */
  public String getHeader();

  /**
   * Details of the entity
   * 
   * @return Entity details
   */
  public String getDetails();
}
