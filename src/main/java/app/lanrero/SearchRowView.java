/*
 * A bottom-sheet child that lets the user tick which bookmark groups a drug belongs to. The
 * constructor copies the given group keys into initialGroups and selectedGroups, then fills
 * GroupAdapter with the groups from App.instanceRef's backgroundSync. The adapter shows a fixed
 * first group with an empty key, then the rest sorted by key in descending order, then one
 * trailing divider row. Tapping a group row toggles its key in selectedGroups, which
 * getSelectedGroups hands out directly.
 */
package app.lanrero;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import ru.telrira.drugs.App;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.view.SelectableItemView;
import ru.telrira.drugs.view.SpacedDividerView;

import app.notify.Dimens;

public class SearchRowView extends LinearLayout implements BottomSheetView.SheetChild {
  private Drug drug;
  private RecyclerView recyclerView;
  private RecyclerView.LayoutManager layoutManager;
  private GroupAdapter adapter;
  private HashSet<String> initialGroups = new HashSet<>();
  private HashSet<String> selectedGroups = new HashSet<>();
  private SheetHost host;
  WeakReference<BottomSheetView> coordinatorRef;

  public SearchRowView(Context context, Drug drug, ArrayList<String> groups, SheetHost host) {
    super(context);
    // Null groups means nothing starts selected.
    if (groups != null) {
      initialGroups.addAll(groups);
      selectedGroups.addAll(groups);
    }
    this.drug = drug;
    this.host = host;

    setOrientation(VERTICAL);
    recyclerView = new RecyclerView(getContext());
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = Dimens.dp(8);
    recyclerView.setLayoutParams(layoutParams);
    addView(recyclerView);

    layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
    adapter = new GroupAdapter();
    recyclerView.setAdapter(adapter);

    adapter.setGroups(App.instanceRef.get().backgroundSync.getBookmarkGroups());
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public int getMaxChildHeight() {
    // Integer math, multiplying first: a 2000px screen gives 6000 / 5 = 1200px.
    return Dimens.screenHeight * 3 / 5;
  }
  /**
   * Returns the live set, not a copy, so later taps in the list change what the caller holds.
   */
  public HashSet<String> getSelectedGroups() {
    return selectedGroups;
  }

  @Override
  public void setBottomSheetView(BottomSheetView coordinator) {
    this.coordinatorRef = new WeakReference<>(coordinator);
  }

  @Override
  public boolean isCollapsible() {
    return true;
  }

  @Override
  public boolean isFullHeight() {
    return true;
  }

  @Override
  public void onHidden() {

  }

  @Override
  public View getTitleView() {
    return null;
  }

  public interface SheetHost {
  }

  public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
    private ArrayList<BookmarksGroup> groups = new ArrayList<>();
    /**
     * Compares rhs to lhs, so keys sort in descending order: a, c, b becomes c, b, a. Keys must be
     * non-null for compareTo.
     */
    private Comparator groupComparator = new Comparator<BookmarksGroup>() {
      @Override
      public int compare(BookmarksGroup lhs, BookmarksGroup rhs) {
        return rhs.key.compareTo(lhs.key);
      }
    };

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
      // The trailing divider row uses PlainViewHolder and is not bound.
      if (holder instanceof CheckedGroupViewHolder) {
        // last is true only for the final group, the one just above the divider row.
        holder.bind(groups.get(position), position == (groups.size() - 1));
      }
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      GroupViewHolder holder;
      // Type 0 comes from getItemViewType for positions inside groups; anything else gets the
      // divider view.
      if (viewType == 0) {
        SelectableItemView checkedView = new SelectableItemView(getContext(), true);
        holder = new CheckedGroupViewHolder(checkedView);
      } else {
        SpacedDividerView plainView = new SpacedDividerView(getContext());
        holder = new PlainViewHolder(plainView);
      }
      return holder;
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
      GroupViewHolder(View itemView) {
        super(itemView);
      }

      void bind(BookmarksGroup group, boolean last) {
      }
    }

    class CheckedGroupViewHolder extends GroupViewHolder {
      SelectableItemView checkView;
      BookmarksGroup group;

      CheckedGroupViewHolder(View view) {
        super(view);
        checkView = (SelectableItemView) view;
      }

      @Override
      void bind(BookmarksGroup group, boolean last) {
        this.group = group;
        // The second argument is whether the key is empty, which holds for the fixed first group.
        checkView.bind(group.title, TextUtils.isEmpty(group.key), last);
        checkView.setChecked(selectedGroups.contains(this.group.key));
        // A new listener is set on each bind, so a recycled view toggles the group it was last
        // bound to.
        checkView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (selectedGroups.contains(group.key)) {
              selectedGroups.remove(group.key);
            } else {
              selectedGroups.add(group.key);
            }
            // Re-reads the set rather than flipping the box, keeping the view and the set in step.
            checkView.setChecked(selectedGroups.contains(group.key));
          }
        });
      }
    }

    class PlainViewHolder extends GroupViewHolder {
      SpacedDividerView plainView;

      PlainViewHolder(SpacedDividerView itemView) {
        super(itemView);
        plainView = itemView;
      }
    }

    @Override
    public int getItemCount() {
      int count = 0;

      // Example: 3 synced groups plus the fixed one give 4 group rows and a count of 5; positions
      // 0 to 3 are checkable and 4 is the divider.
      if (groups != null) {
        count += groups.size();
      }
      // plain view
      count++;
      return count;
    }

    public void setGroups(ArrayList<BookmarksGroup> groups) {
      // Copies into a fresh list so the caller's list is neither sorted nor grown.
      this.groups = new ArrayList<>();
      if (groups != null) {
        this.groups.addAll(groups);
      }
      Collections.sort(this.groups, groupComparator);
      BookmarksGroup apteka = new BookmarksGroup();
      apteka.key = "";
      apteka.title = "Аптечка";
      // Inserted after sorting, so the fixed empty-key group stays first whatever the other keys
      // are.
      this.groups.add(0, apteka);
      // The whole list is redrawn, since both order and size may change.
      notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
      // Positions 0 to groups.size() - 1 are group rows; the one past the end is the divider.
      if (groups.size() > 0 && position < groups.size() && position >= 0) {
        return 0;
      }
      return 1;
    }
  }
}
