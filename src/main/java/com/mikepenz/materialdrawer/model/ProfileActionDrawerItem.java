/*
 * A navigation drawer row that shows a profile picture, an optional title line, a text line and a
 * separate clickable action icon at the end of the row. The fluent with* methods store their
 * values in holder fields and return this, so calls can be chained in any order before the item is
 * shown. bindView later reads those fields into a ViewHolder built by ItemFactory from the layout
 * that getLayoutRes names. bindView casts its argument to this class's private ViewHolder, so it
 * must receive a holder made by getFactory's ItemFactory.
 */
package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.materialdrawer.R;
import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.model.interfaces.Tagable;
import com.mikepenz.materialdrawer.model.interfaces.Typefaceable;
import com.mikepenz.materialdrawer.model.utils.ViewHolderFactory;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;
import com.mikepenz.materialize.util.UIUtils;

public class ProfileActionDrawerItem extends BaseDrawerItem<ProfileActionDrawerItem>
        implements IProfile<ProfileActionDrawerItem>, Tagable<ProfileActionDrawerItem>, Typefaceable<ProfileActionDrawerItem> {
    /**
     * Any of the withIcon overloads replaces this. bindView shows it in either the rounded or the
     * plain image view, depending on iconRounded.
     */
    protected ImageHolder icon;
    /**
     * Can only be set from a drawable resource. bindView draws it in the action slot, tinted with
     * the normal icon color.
     */
    protected ImageHolder actionIcon;
    /**
     * The IProfile name and this item's title share this field, so withName and withTitle
     * overwrite each other and the last call wins.
     */
    protected StringHolder title;
    /**
     * The IProfile email and this item's text share this field, so withEmail and withText
     * overwrite each other.
     */
    protected StringHolder text;

    /**
     * bindView attaches this to the action layout on every bind. When it is null, the action
     * layout is made non-clickable.
     */
    private View.OnClickListener actionClickListener;

    /**
     * Defaults to false, which hides the title view and lets the text view show the title instead
     * when no text is set.
     */
    protected boolean titleShown = false;
    /**
     * Picks which of the two profile image views is visible. Only the plain view gets tinting and
     * a selected icon.
     */
    protected boolean iconRounded = false;

    protected ColorHolder selectedColor;
    protected ColorHolder textColor;

    /**
     * Null leaves both text views with the typeface they already have.
     */
    protected Typeface typeface = null;

    /**
     * Handles taps on the action area only, not on the row as a whole.
     */
    public ProfileActionDrawerItem withActionClickListener(View.OnClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
        return this;
    }

    public ProfileActionDrawerItem withActionIcon(@DrawableRes int imageRes) {
        this.actionIcon = new ImageHolder(imageRes);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withIcon(Drawable icon) {
        this.icon = new ImageHolder(icon);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withIcon(@DrawableRes int iconRes) {
        this.icon = new ImageHolder(iconRes);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withIcon(Bitmap iconBitmap) {
        this.icon = new ImageHolder(iconBitmap);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withIcon(IIcon icon) {
        this.icon = new ImageHolder(icon);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withIcon(String url) {
        this.icon = new ImageHolder(url);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withIcon(Uri uri) {
        this.icon = new ImageHolder(uri);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withName(String name) {
        this.title = new StringHolder(name);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withEmail(String email) {
        this.text = new StringHolder(email);
        return this;
    }

    public ProfileActionDrawerItem withTitle(String name) {
        this.title = new StringHolder(name);
        return this;
    }

    public ProfileActionDrawerItem withText(String email) {
        this.text = new StringHolder(email);
        return this;
    }

    /**
     * Like the other setters, this only takes effect at the next bindView.
     */
    public ProfileActionDrawerItem withTitleShown(boolean titleShown) {
        this.titleShown = titleShown;
        return this;
    }

    public ProfileActionDrawerItem withIconRounded(boolean iconRounded) {
        this.iconRounded = iconRounded;
        return this;
    }

    @Override
    public ProfileActionDrawerItem withSelectedColor(@ColorInt int selectedColor) {
        this.selectedColor = ColorHolder.fromColor(selectedColor);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withSelectedColorRes(@ColorRes int selectedColorRes) {
        this.selectedColor = ColorHolder.fromColorRes(selectedColorRes);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withTextColor(@ColorInt int textColor) {
        this.textColor = ColorHolder.fromColor(textColor);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withTextColorRes(@ColorRes int textColorRes) {
        this.textColor = ColorHolder.fromColorRes(textColorRes);
        return this;
    }

    @Override
    public ProfileActionDrawerItem withTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public boolean isTitleShown() {
        return titleShown;
    }

    /**
     * Writes the same flag as withTitleShown but does not return this, so it cannot be chained.
     */
    public void setTitleShown(boolean titleShown) {
        this.titleShown = titleShown;
    }

    @Override
    public ColorHolder getSelectedColor() {
        return this.selectedColor;
    }

    @Override
    public ColorHolder getTextColor() {
        return this.textColor;
    }

    @Override
    public Typeface getTypeface() {
        return this.typeface;
    }

    @Override
    public ImageHolder getIcon() {
        return this.icon;
    }

    public ImageHolder getActionIcon() {
        return this.actionIcon;
    }

    @Override
    public StringHolder getName() {
        return this.title;
    }

    @Override
    public StringHolder getEmail() {
        return this.text;
    }

    public StringHolder getTitle() {
        return title;
    }

    public StringHolder getText() {
        return text;
    }

    @Override
    public String getType() {
        // A fixed string returned for every instance of this item.
        return "PROFILE_ITEM";
    }

    /**
     * defines the layout which will be used for this item in the list
     *
     * @return the layout for this item
     */
    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.material_drawer_item_profile_action;
    }

    @Override
    protected int getSelectedIconColor(Context ctx) {
        // Resolves the inherited selected-icon color. When none is set, it passes the
        // selected-text theme attribute and color resource to ColorHolder.color as fallbacks, so
        // selected icons match the selected text.
        return ColorHolder.color(getSelectedIconColor(), ctx, R.attr.material_drawer_selected_text, R.color.material_drawer_selected_text);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        // Every color and drawable below is resolved against this context.
        Context ctx = holder.itemView.getContext();

        //bind the basic view parts
        ViewHolder viewHolder = (ViewHolder) holder;

        //set the identifier from the drawerItem here
        viewHolder.itemView.setId(getIdentifier());

        //set the selected state
        viewHolder.itemView.setSelected(isSelected());

        //get the correct color for the background
        int selectedColor = getSelectedColor(ctx);
        //get the correct color for the text
        int color = getColor(ctx);
        //get the correct color for the selected text
        int selectedTextColor = getSelectedTextColor(ctx);
        //get the correct color for the icon
        int iconColor = getIconColor(ctx);
        // Comes from this class's override, so with no explicit value it matches the selected text
        // color.
        int selectedIconColor = getSelectedIconColor(ctx);

        //set the background for the item
        UIUtils.setBackground(viewHolder.view, DrawerUIUtils.getSelectableBackground(ctx, selectedColor));

        // set the title
        if (titleShown) {
            // The title view is only filled in when it is visible, so a hidden title keeps
            // whatever text it had before.
            viewHolder.title.setVisibility(View.VISIBLE);
            StringHolder.applyTo(getTitle(), viewHolder.title);
        } else {
            viewHolder.title.setVisibility(View.GONE);
        }
        // set the text, falling back to the title if the title is hidden and no text is set
        if (titleShown || getText() != null || getTitle() == null) {
            // For example, with titleShown false, text null and title "Alice", the condition is
            // false and the text view shows "Alice". With titleShown true, the text is applied as
            // it is, even when it is null.
            StringHolder.applyTo(getText(), viewHolder.text);
        } else {
            StringHolder.applyTo(getTitle(), viewHolder.text);
        }

        // set possible custom typeface
        if (getTypeface() != null) {
            // Both views get the typeface, even when the title is hidden.
            viewHolder.title.setTypeface(getTypeface());
            viewHolder.text.setTypeface(getTypeface());
        }

        // handle title color
        if (titleShown)
            viewHolder.title.setTextColor(getTextColorStateList(color, selectedTextColor));
        // handle text color
        viewHolder.text.setTextColor(getTextColorStateList(color, selectedTextColor));

        // The listener is set, or cleared with the clickable state, on every bind, so a recycled
        // view keeps no listener from an earlier bind when this item has none.
        viewHolder.actionLayout.setOnClickListener(actionClickListener);
        viewHolder.actionLayout.setClickable(actionClickListener != null);

        //show either the rounded or the plain profile icon
        if (iconRounded) {
            // Both image views are toggled on every bind, because a recycled row may still show
            // the other variant.
            viewHolder.profileIconRounded.setVisibility(View.VISIBLE);
            viewHolder.profileIcon.setVisibility(View.GONE);

            //cancel previous started image loading processes
            DrawerImageLoader.getInstance().cancelImage(viewHolder.profileIconRounded);

            //set the next profile image
            ImageHolder.applyToOrSetInvisible(getIcon(), viewHolder.profileIconRounded, DrawerImageLoader.Tags.PROFILE_DRAWER_ITEM.name());
        } else {
            // Mirrors the rounded branch, so exactly one of the two profile image views is visible
            // after each bind.
            viewHolder.profileIconRounded.setVisibility(View.GONE);
            viewHolder.profileIcon.setVisibility(View.VISIBLE);

            //cancel previous started image loading processes
            DrawerImageLoader.getInstance().cancelImage(viewHolder.profileIcon);

            //set the next profile image
            Drawable icon = ImageHolder.decideIcon(getIcon(), ctx, iconColor, isIconTinted(), 1);
            // The rounded branch uses neither tint colors nor a selected icon. Only this plain
            // branch builds a selected-state drawable, from getSelectedIcon.
            Drawable selectedIcon = ImageHolder.decideIcon(getSelectedIcon(), ctx, selectedIconColor, isIconTinted(), 1);
            // The normal and selected drawables are passed together, so the image view can switch
            // between them as the row's selected state changes.
            ImageHolder.applyMultiIconTo(icon,
                    iconColor, selectedIcon,
                    selectedIconColor, isIconTinted(), viewHolder.profileIcon);
        }

        // Pending loads on the action image are cancelled before the new action icon is set, as is
        // done for the profile images.
        DrawerImageLoader.getInstance().cancelImage(viewHolder.actionIcon);

        //set the next action icon
        Drawable icon = ImageHolder.decideIcon(getActionIcon(), ctx, iconColor, isIconTinted(), 1);
        // Passing a null holder means the action icon has no selected image of its own, whatever
        // decideIcon returns for null.
        Drawable selectedIcon = ImageHolder.decideIcon(null, ctx, selectedIconColor, isIconTinted(), 1);

        // The action icon uses the same tint flag and colors as the plain profile icon.
        ImageHolder.applyMultiIconTo(icon,
                iconColor, selectedIcon,
                selectedIconColor, isIconTinted(), viewHolder.actionIcon);

        // Vertical padding is applied after the content has been set, on the root row view.
        DrawerUIUtils.setDrawerVerticalPadding(viewHolder.view);

        //call the onPostBindView method to trigger post bind view actions
        onPostBindView(this, holder.itemView);
    }

    @Override
    public ViewHolderFactory getFactory() {
        // Returns a new factory on each call, and the factory holds no state.
        return new ItemFactory();
    }

    /**
     * Finds the child views once per inflated row, so that bindView does not search the view tree
     * on every bind. The casts expect these ids to exist in the getLayoutRes layout with these
     * widget types.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private ImageView profileIconRounded;
        private ImageView profileIcon;
        private TextView title;
        private TextView text;
        private ImageView actionIcon;
        private LinearLayout actionLayout;

        private ViewHolder(View view) {
            super(view);
            this.view = view;
            this.profileIconRounded = (ImageView) view.findViewById(R.id.material_drawer_profileIconRounded);
            this.profileIcon = (ImageView) view.findViewById(R.id.material_drawer_profileIcon);
            this.title = (TextView) view.findViewById(R.id.material_drawer_title);
            this.text = (TextView) view.findViewById(R.id.material_drawer_text);
            this.actionIcon = (ImageView) view.findViewById(R.id.material_drawer_action);
            this.actionLayout = (LinearLayout) view.findViewById(R.id.material_drawer_action_layout);
        }
    }

    /**
     * Public and static so the list can create holders without an item instance. It is the only
     * code shown that constructs the private ViewHolder.
     */
    public static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        @Override
        public ViewHolder factory(View v) {
            return new ViewHolder(v);
        }
    }
}
