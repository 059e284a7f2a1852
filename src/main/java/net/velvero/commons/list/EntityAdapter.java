package net.velvero.commons.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.velvero.commons.R;
import net.velvero.util.Util;

/**
 * List Adapter for a list of Entities.
 * 
 * Many list elements can be generalized as an element with a top image, an
 * upper and a lower label. This class will deal with loading that information
 * for a ListContainer.
 * 
 */
public abstract class EntityAdapter<E extends Entity> extends ArrayAdapter<E>
    implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

  protected int             mImageResourceId   = R.id.entity_icon;
  protected int             mDetailsResourceId = R.id.entity_details;
  protected int             mHeaderResourceId  = R.id.entity_header;
  protected int             mCheckBoxId        = R.id.entity_check_box;
  protected int             mResource          = R.layout.entity;

  protected Handler mHandler;
  
  /**
   * Adapter constructor
   * 
   * @param context
   *        Parent context
   * @param idResource
   *        Resource id of the item layout
   * @param idHeader
   *        Resource id of the first line
   * @param idDetails
   *        Resource id of the second line
   * @param idImage
   *        Resource id of the icon image
   * @param idCheckBox
   *        Resource id of the check box
   * @param items
   *        List of entities
   */
  public EntityAdapter(Context context, int idResource, int idHeader, int idDetails, int idImage, int idCheckBox, List<E> items) {
    // The header id is passed as the text field id of the parent ArrayAdapter.
    super(context, idResource, idHeader, items);

    mHeaderResourceId = idHeader;
    mDetailsResourceId = idDetails;
    mImageResourceId = idImage;
    mCheckBoxId = idCheckBox;
    mResource = idResource;
        
    
    // Icons are loaded asynchronously and posted back through this handler
    mHandler = new Handler();
  }
  
  /**
   * Adapter constructor using our own Layout
   * 
   * @param context
   *        Parent context
   * @param items
   *        List of entities
   */
  public EntityAdapter(Context context, List<E> items) {
    this(context, R.layout.entity, items);
  }
  
  /**
   * Adapter constructor using own layout
   * 
   * @param context
   *        Parent context
   * @param layout
   *        Resource id of the item layout
   * @param items
   *        List of entities
   */
  public EntityAdapter(Context context, int layout, List<E> items) {
    this(context, layout, R.id.entity_header, R.id.entity_details, R.id.entity_icon, R.id.entity_check_box, items);
  }

  /**
   * This method is called by the containing View to display a view associated
   * with the EntityAdapter
   * 
   * @param position
   *        Item in the processed list
   * @param convertView
   *        Cached view to convert
   * @param parent
   *        Containing view
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    // No view to convert, we need to provide our own
    if (v == null) {
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent, so the layout params of the root element are not applied.
      v = vi.inflate(mResource, null);
    }

    final E o = getItem(position);
    final ImageView icon = (ImageView) v.findViewById(mImageResourceId);
    if (icon != null) {
      // Whatever is clicked, we will identify it by the icon file
      icon.setTag(o.getIconUri());

      // Load the icon
      final Bitmap image = o.getIcon();
      if (image == null) {
        // The placeholder is set first so a recycled view does not keep the previous row's bitmap
        // while loading.
        icon.setImageResource(R.drawable.android4_normal);
        loadIcon(o, new OnIconLoad() {

          @Override
          public void OnLoad(final Entity entity) {
            try {
              // Loading may finish off the UI thread; the view is touched only inside the posted
              // runnable, on the handler created with the adapter.
              mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                  if (entity != null) {
                    if (entity.getIconUri() != null && entity.getIcon() != null) {
                      // Views are recycled, so the icon may now show another entity; the tag set
                      // in getView is compared so only a still-matching URI replaces the image.
                      final Bitmap result = entity.getIconUri().equals(icon.getTag()) ? entity.getIcon() : null;
                      if (result != null) {
                        try {
                          icon.setImageBitmap(result);
                        } catch (Throwable e1) {
                          Util.error("Error displaying entry image", e1);
                        }
                      }
                    }
                  }                  
                }
              });
            }
            catch (Throwable e) {
              Util.error("Error loading entry image", e);
            }
          }

          @Override
          public void OnFail(final Entity entity) {
            mHandler.post(new Runnable() {
              
              @Override
              public void run() {
                try { 
                  // Throws if getIconUri() is null; the catch below only logs it.
                  if (entity.getIconUri().equals(icon.getTag()))
                    icon.setImageResource(R.drawable.android4_normal);
                } catch (Throwable e1) {
                  Util.error("Error displaying entry image", e1);
                }
              }
            });
          }
        });
      }
      else {
        icon.setImageBitmap(image);
      }      
    }

    // When the whole row is a TextView the header is set as plain text, while the other branch
    // parses it as HTML.
    if (v instanceof TextView) {
      TextView text = (TextView) v;
      text.setText(o.getHeader());
    }
    else {
      // Populate the header
      TextView header = (TextView) v.findViewById(mHeaderResourceId);
      if (header != null) {
        header.setText(Html.fromHtml(o.getHeader()));
      }

      // Populate the details, if needed
      if (mDetailsResourceId > 0) {
        TextView details = (TextView) v.findViewById(mDetailsResourceId);
        if (details != null) {
          // Hidden when the details text is empty so the row does not keep blank space for it.
          details.setVisibility(View.VISIBLE);
          String text = o.getDetails();
          details.setText(Html.fromHtml(text));
          if (TextUtils.isEmpty(text))
            details.setVisibility(View.GONE);
          else
            details.setVisibility(View.VISIBLE);
        }
      }
    }

    return v;
  }

  /**
   * Method called when a checked box is clicked. Items that use a check box
   * can override this method to implement the actual code
   * 
   * @param src
   *        Checked box that is being changed
   * @param selected
   *        Determines if check is set
   */
  @Override
  public void onCheckedChanged(CompoundButton src, boolean selected) {
    // This method needs to be overridden to function
  }

  /**
   * Handles the click of a view. Does nothing unless overridden.
   */
  @Override
  public void onClick(View src) {
  }

  /**
   * Load the icon of an entity
   * 
   * @param source
   *        Entity whose icon is to be loaded
   * @param listener
   *        Notified when the icon is loaded or fails to load
   */
  abstract public void loadIcon(E source, OnIconLoad listener);
}
