/*
 * Builds a custom action bar that shows the current navigation item's title and icon, a
 * notification badge, a menu button that opens a popup list of navigation items, and a settings
 * button. onCreateView inflates the layout and wires every listener; choosing a popup row
 * dismisses the list and hands the position to the inherited selectIndex. onItemSelected and
 * onSpecialStateChanged push later changes back into the views. The menu button's animation stops
 * while the popup is open and restarts whenever it closes. setMenuAnimating only has an effect
 * after onCreateView has found the menu button.
 */
package mobi.talritix.android.fragments;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;

import mobi.talritix.android.R;
import mobi.talritix.android.activities.SettingsActivity;
import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.UserProfile;
import mobi.talritix.android.components.ComponentItem;

public class ActionBarFragment extends NavigationFragment
{
	private TextView titleView;
	private TextView notificationBadge;
	/**
	 * Created in onCreateView and shared by the menu button, item click and dismiss listeners; its
	 * rows come from the inherited getAdapter().
	 */
	private IcsListPopupWindow menuPopup;
	private Button menuButton;
	/**
	 * Cached by setMenuAnimating from the button background's current state; while it is null, the
	 * start and stop helpers do nothing.
	 */
	private AnimationDrawable menuAnimation;

	private void startMenuAnimation()
	{
		if( menuAnimation != null ) menuAnimation.start();
	}

	private void stopMenuAnimation()
	{
		if( menuAnimation != null ) menuAnimation.stop();
	}

	@Override
	protected void onSpecialStateChanged( int state )
	{
		// The badge is null-checked because the layout may lack it; a state of 3 shows "3", while
		// 0 or less hides it.
		if( notificationBadge != null )
		{
			notificationBadge.setText( String.valueOf( state ) );
			notificationBadge.setVisibility( state > 0 ? View.VISIBLE
					: View.GONE );
		}
	}

	@Override
	public void onItemSelected( ComponentItem item )
	{
		if( item != null )
		{
			// titleView is set only in onCreateView, so this needs the view to exist already.
			titleView.setText( item.getTitle() );
			if( menuButton != null )
				menuButton.setCompoundDrawablesWithIntrinsicBounds(
						item.getIcon(), null, null, null );
		}
	}

	public void setMenuAnimating( boolean isAnimating )
	{
		if( menuButton != null )
		{
			// The cast requires a StateListDrawable background, and only its currently shown state
			// is used, so a state that is not an AnimationDrawable leaves menuAnimation unchanged.
			StateListDrawable background = ( StateListDrawable ) menuButton
					.getBackground();
			Drawable current = background.getCurrent();
			if( current instanceof AnimationDrawable )
			{
				menuAnimation = ( AnimationDrawable ) current;
				if( isAnimating )
				{
					// Stopping first makes start() restart from the first frame even when the
					// animation is already running.
					menuAnimation.stop();
					startMenuAnimation();
				}
				else
					stopMenuAnimation();
			}
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.actionbar_fragment, container,
				false );

		titleView = ( TextView ) view.findViewById( R.id.actionbar_title );

		menuPopup = new IcsListPopupWindow( getActivity() );
		menuPopup.setAdapter( getAdapter() );
		// Anchored to the whole inflated bar rather than to the menu button.
		menuPopup.setAnchorView( view );
		menuPopup.setBackgroundDrawable( getResources().getDrawable(
				R.drawable.bg_actionbar_menu_anita ) );
		menuPopup.setOnDismissListener( new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Runs on every dismissal, whether it came from a row click or from closing the
				// popup without a choice.
				startMenuAnimation();
			}
		} );
		menuPopup.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view,
					int position, long id )
			{
				// Dismissing before selectIndex lets the dismiss listener restart the animation
				// before navigation proceeds.
				menuPopup.dismiss();
				selectIndex( position );
			}
		} );

		notificationBadge = ( TextView ) view
				.findViewById( R.id.actionbar_notification_badge );

		if( notificationBadge != null )
		{
			// Sets only the initial visibility from the profile's flag; later counts arrive
			// through onSpecialStateChanged.
			UserProfile profile = ApiConfig.getInstance().getUserProfile();
			notificationBadge.setVisibility( profile.hasNotifications() ? View.VISIBLE
					: View.GONE );
		}

		menuButton = ( Button ) view.findViewById( R.id.actionbar_menu_button );

		if( menuButton != null )
		{
			menuButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// Taps while the list is open are ignored, so show() is not repeated, and the
					// animation pauses while the list is visible.
					if( !menuPopup.isShowing() )
					{
						stopMenuAnimation();
						menuPopup.show();
					}
				}
			} );
		}

		ImageButton settingsButton = ( ImageButton ) view
				.findViewById( R.id.actionbar_settings_button );
		settingsButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Intent settings = new Intent( getActivity(),
						SettingsActivity.class );
				startActivity( settings );
			}
		} );

		return view;
	}
}
