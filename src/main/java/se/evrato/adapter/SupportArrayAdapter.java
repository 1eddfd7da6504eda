/*
 * Extends ArrayAdapter so that both addAll overloads also work on Android versions older than
 * HONEYCOMB (API 11), where ArrayAdapter has no addAll. Each constructor passes its arguments
 * unchanged to the matching ArrayAdapter constructor. Only the two addAll methods add behaviour:
 * they pick a code path from the running SDK level.
 */
package se.evrato.adapter;

import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.List;

/**
 * Subclass of Android ArrayAdapter API to support older Android versions.
 */
public class SupportArrayAdapter<T> extends ArrayAdapter<T>
{

  /**
   * {@inheritDoc}
   */
  public SupportArrayAdapter(final Context context,
                             final int resource,
                             final int textViewResourceId,
                             final List<T> objects) {
    super(context, resource, textViewResourceId, objects);

  }

  /**
   * {@inheritDoc}
   */
  public SupportArrayAdapter(final Context context,
                            final int resource,
                            final int textViewResourceId,
                            final T[] objects) {
    super(context, resource, textViewResourceId, objects);

  }

  /**
   * {@inheritDoc}
   */
  public SupportArrayAdapter(final Context context,
                            final int resource,
                            final int textViewResourceId) {
    super(context, resource, textViewResourceId);

  }

  /**
   * {@inheritDoc}
   */
  public SupportArrayAdapter(final Context context,
                            final int textViewResourceId,
                            final List<T> objects) {
    super(context, textViewResourceId, objects);

  }

  /**
   * {@inheritDoc}
   */
  public SupportArrayAdapter(final Context context,
                            final int textViewResourceId,
                            final T[] objects) {
    super(context, textViewResourceId, objects);

  }

  /**
   * {@inheritDoc}
   */
  public SupportArrayAdapter(final Context context, final int textViewResourceId) {
    super(context, textViewResourceId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addAll(final Collection<? extends T> collection) {
    // Below HONEYCOMB the items are added one at a time through add, in iteration order, and
    // notifyDataSetChanged is then called once so the view refreshes after the whole batch. From
    // HONEYCOMB on, the platform addAll is used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      for (T object : collection) {
        add(object);
      }
      notifyDataSetChanged();
    } else {
      super.addAll(collection);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addAll(final T ... items) {
    // Same version check as the Collection overload; the varargs array is added element by element
    // on older versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      for (T item : items) {
        add(item);
      }
      notifyDataSetChanged();
    } else {
      super.addAll(items);
    }
  }
}
