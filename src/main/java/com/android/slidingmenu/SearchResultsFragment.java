/*
 * Shows other users as a stack of swipeable cards and lets the current user chat with them, wink
 * at them, view their profile or pay to unblur their photo. When the view is created online,
 * findMatch shows a searching animation and an empty CardAdapter. The first messages-worker update
 * after onResume then starts a BackgroundTaskForFindLikeMatched on the fragment's thread pool.
 * That task sends FindUsers, fills the adapter on the UI thread and hands it to the CardContainer,
 * and onFindMatchResult switches between the searching or no-result screen and the like/dislike
 * buttons by card count. The adapter field is shared state: findMatch and the unlock flow replace
 * it and the search callback adds to it, so findMatch must run before a search starts.
 */
package com.android.slidingmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.andtinder.model.CardModel;
import com.andtinder.model.Orientations;
import com.andtinder.view.CardContainer;
import com.andtinder.view.CardStackAdapter;
import com.talrodor.Chatandlearn.utility.AlertDialogManager;
import com.talrodor.Chatandlearn.utility.AppLog;
import com.talrodor.Chatandlearn.utility.BitmapUtilities;
import com.talrodor.Chatandlearn.utility.ConnectionDetector;
import com.talrodor.Chatandlearn.utility.ScalingUtilities;
import com.talrodor.Chatandlearn.utility.Ultilities;
import com.talrodor.Chatandlearn.utility.Utility;
import com.talrodor.androidpushnotifications.ChatActivity;
import com.elky.chatplus.R;
import com.lorvino.billingutils.ProductsHelper;
import com.lorvino.chatlearn.api.v1.FindUsers;
import com.lorvino.chatlearn.api.v1.GetPreferences;
import com.lorvino.chatlearn.api.v1.PurchaseStar;
import com.lorvino.chatlearn.api.v1.SendMessage;
import com.lorvino.chatlearn.api.v1.Wink;
import com.lorvino.chatlearn.api.v1.model.Preferences;
import com.lorvino.chatlearn.api.v1.model.PreferencesFields;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.lorvino.utils.Thunk;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SearchResultsFragment extends Fragment {

	private static final String TAG = "SearchResultsFragment";
    /**
     * Runs the search tasks. Each new view gets its own pool in onCreateView, and the pool is shut
     * down in onDestroyView.
     */
    private ThreadPoolExecutor mThreadPoolExecutor;

    private ViewGroup likeDislikeContainer;
    private Button mDislikeButton, mInfoButton;
	private Button mWinkButton;
	private ConnectionDetector cd;

	private ImageView animatedView;
	private ImageView userProfileImage;
	private TextView messageView;
	private Animation animation;
	/**
	 * Stays null when onCreateView finds no connection, as does every view field bound in its
	 * online branch; onResume checks this field for that case.
	 */
	private SharedPreferences preferences;
    private CardContainer cardContainer;

    /**
     * Attached to every card built from search results. A like opens a chat with that card's user
     * and a dislike adds nothing here. When the last card is dismissed, the search runs again, or
     * offline the no-result screen and an exit message are shown.
     */
    protected CardModel.OnCardDimissedListener onCardDimissedListener = new CardModel.OnCardDimissedListener() {
		@Override
		public void onLike(CardModel card) {
			startChat(card.getId());
		}

		@Override
		public void onDislike(CardModel card) {
		}

		@Override
		public void isLastItem() {

			// Points the messages worker at the current user before searching again, as
			// onCreateView does.
			Utility.getInstance().getMessagesWorker().setUserId(Utility.getInstance().getPreferences().userId());
			if (cd.isConnectingToInternet() == true) {
				// findMatch must come first: it swaps in an empty adapter, so the new results are
				// not appended to the deck that was just used up.
				findMatch();
                String facebookUserId = preferences.getString("facebookid", "");
                // Started directly rather than through updateMessagesListener, whose flag allows
                // it only one search.
                new BackgroundTaskForFindLikeMatched().executeOnExecutor(mThreadPoolExecutor, facebookUserId);
			}

			else {
				// Zero shows the no-result message and hides the like/dislike buttons before the
				// exit message appears.
				onFindMatchResult(0);
				new Ultilities().displayMessageAndExit(getActivity(), "Alert",
						" working internet connection required");
			}
		}
	};
	/**
	 * Card taps are accepted but do nothing.
	 */
	protected CardModel.OnClickListener onCardClickListener = new CardModel.OnClickListener() {
		@Override
		public void OnClickListener(CardModel cardModel) {
        }
    };

    /**
     * Opens the full profile of the top card's user by storing its id, cast to UserId, in Utility
     * before starting MatchedUserProfile. With no current card nothing happens.
     */
    private View.OnClickListener mOnInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
			CardModel card = cardContainer.getCurrentCard();
			if (card != null) {
				// A card without an id cannot be opened, so a toast is shown instead.
				if (card.getId() == null) {
					Toast.makeText(getActivity(),
							getString(R.string.toast_open_user_details_failure),
                            Toast.LENGTH_SHORT).show();
					return;
				}
				Utility.getInstance().setMatchedUser((UserId)card.getId(), true);
				Intent intent = new Intent(getActivity(), MatchedUserProfile.class);
				getActivity().startActivity(intent);
			}
        }
    };
    private View.OnClickListener mOnDislikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cardContainer.dislike();
        }
    };
    /**
     * Sends a wink to the top card's user and opens the chat at once, without waiting for the
     * wink's callback, which only logs either outcome.
     */
    private View.OnClickListener mOnWinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
			CardModel card = cardContainer.getCurrentCard();
			if (card != null) {
				Wink wink = new Wink(Utility.getInstance().getUserId_2(),
						(UserId) card.getId());

				wink.send(new Wink.Callback(getActivity()) {
					@Override
					public void success() {
						// TODO: "Ваше подмигивание отправлено"
						AppLog.Error("wink.success", "ok");
					}

					@Override
					public void fail() {
						// TODO: "Ошибка подмигивания. Проверьте
						// интернет-соединение."
						AppLog.Error("wink.fail", "ok");
					}
				});

				// TODO добавить прогресс-диалог (в оба метода SendMessage)?
				// TODO отключить кнопку (на время (и при ошибке может быть?))

				startChat(card.getId());
			}
		}
	};

	/**
	 * Set on each card's lock button. The clicked button's tag holds the CardModel that
	 * getCardView bound to it, which is how the purchase knows which user to unblur.
	 */
	private View.OnClickListener mOnLockClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View userButton) {
			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_whos_behind);

			Button btnBuy = (Button) dialog.findViewById(R.id.btn_buy);
			Button btnOpen = (Button) dialog.findViewById(R.id.btn_open);

			// The open option is offered only when the stored score covers the PHOTO_ACCESS price;
			// a score exactly equal to the price still shows it. Otherwise only buying stars is
			// offered.
			if (Utility.getInstance().getPreferences().score() >= ProductsHelper.InAppProduct.PHOTO_ACCESS.getPrice()) {
				btnOpen.setVisibility(View.VISIBLE);
			} else {
				btnOpen.setVisibility(View.GONE);
			}

			dialog.show();
			dialog.setCancelable(true);

			btnBuy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					// The star dialog opens only if the host activity implements StarDialogOpener;
					// otherwise the click just closes this dialog.
					if (getActivity() instanceof BuyStarsDialog.StarDialogOpener) {
						((BuyStarsDialog.StarDialogOpener) getActivity()).openDialogBuyStars();
					}
				}
			});

			btnOpen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While the purchase runs, the dialog cannot be cancelled and its buttons give
					// way to a progress view, so the purchase cannot be sent again from this
					// dialog.
					dialog.setCancelable(false);
					((ViewGroup) dialog.findViewById(R.id.open_photo_btns)).setVisibility(View.GONE);
					dialog.findViewById(R.id.progress_buy_unblur).setVisibility(View.VISIBLE);

					PurchaseStar purchaseStar = new PurchaseStar(Utility.getInstance().getUserId_2(), ProductsHelper.InAppProduct.PHOTO_ACCESS,
							(UserId) ((CardModel) userButton.getTag()).getId());

					purchaseStar.send(new PurchaseStar.Callback(getActivity()) {
						@Override
						public void success() throws UnsupportedEncodingException {
							dialog.dismiss();

							Preferences userInfo = Utility.getInstance().getPreferences();

							// After a purchase, the user's preferences are reloaded in full and
							// MainActivity's stars are refreshed from them; a reload failure is
							// only logged.
							GetPreferences gp = new GetPreferences(userInfo.userId(), PreferencesFields.ALL);
							gp.send(new GetPreferences.Callback(getActivity()) {
								@Override
								public void success() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											PreferencesFields pf = new PreferencesFields().andAll();
											Utility.getInstance().setPreferences(preferences, pf);

											if (getActivity() instanceof MainActivity) {
												((MainActivity) getActivity()).setStars();
											}
										}
									});
								}

								@Override
								public void fail() {
									Log.e(TAG, "Не могу войти на наш сервер.");
								}
							});

							// Runs alongside the preferences reload, not after it; the deck
							// rebuild reads only the current adapter.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Walks a copy of the current items into a new adapter. Cards
									// before the bought one are kept, the bought card is kept with
									// blur 0, and every card after it is dropped. Example: items
									// A, B, C, D with B bought give a deck of A and B, with B
									// unblurred.
									Iterator<CardModel> iterator = new ArrayList<CardModel>(adapter.getItems()).iterator();

									long selectedUser = ((UserId) ((CardModel) userButton.getTag()).getId()).id();

									boolean deleteTheRest = false;

									adapter = new CardAdapter(getActivity());

									while (iterator.hasNext()) {
										CardModel model = iterator.next();

										// Once the bought card has been seen, each card with
										// another id is skipped. A later card with the same id is
										// still added, also unblurred.
										if (((UserId) model.getId()).id() != selectedUser && deleteTheRest) {
											iterator.remove();
											continue;
										}

										if (((UserId) model.getId()).id() == selectedUser) {
											deleteTheRest = true;
											model.setBlur(0);
											adapter.add(model);
											continue;
										}

										adapter.add(model);
									}

									// The count decides between the buttons and the no-result
									// screen, and then the rebuilt deck replaces the old one in
									// the container.
									onFindMatchResult(adapter.getCount());
									cardContainer.setAdapter(adapter);
								}
							});
						}

						@Override
						public void fail() {
							// Failure closes the dialog and shows a toast; the deck is left as it
							// was.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
									Toast.makeText(getActivity(),
											getString(R.string.toast_open_photo_failure),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
				}
			});
		}
	};


	/**
	 * The deck shown by cardContainer. findMatch and the unlock flow replace it with a new
	 * instance, and a successful search adds its cards to whichever instance the field holds when
	 * the reply arrives.
	 */
	private CardAdapter adapter;

	@Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container,
    						 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_results, null);
		// Pool sizing: 60 core threads, at most 80 threads, extra threads idle for 10 seconds, and
		// a queue of 80. Under ThreadPoolExecutor's rules a task is queued only once 60 threads
		// are busy. Extra threads start only when the queue is full, and a task beyond 80 threads
		// plus 80 queued is rejected.
		int corePoolSize = 60;
		int poolSize = 80;
		int maxPoolSize = poolSize;
		int timeout = 10;
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maxPoolSize);
		mThreadPoolExecutor = new ThreadPoolExecutor(corePoolSize, poolSize, timeout, TimeUnit.SECONDS, workQueue);

        Ultilities mUltilities = new Ultilities();
        cd = new ConnectionDetector(getActivity());
		// Offline, only a toast is shown: no views are bound, no search is prepared and the
		// buttons get no listeners.
		if (cd.isConnectingToInternet() == false) {
			Toast.makeText(getActivity(), getString(R.string.toast_no_internet), Toast.LENGTH_SHORT).show();
		} else {
			preferences = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
			likeDislikeContainer = (ViewGroup)view.findViewById(R.id.like_dislike_container);
			mDislikeButton = (Button) view.findViewById(R.id.dislikeButton);
			mInfoButton = (Button) view.findViewById(R.id.matchedUserInfoButton);
			mWinkButton = (Button) view.findViewById(R.id.likeButton);
			messageView = (TextView) view.findViewById(R.id.messagetextview);
			userProfileImage = (ImageView) view.findViewById(R.id.userProfilImage);
			// Tapping the user's own avatar opens MainActivity with fragmentIntent set to 1.
			userProfileImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("fragmentIntent", 1);
					startActivity(intent);
				}
			});
			animatedView = (ImageView) view
					.findViewById(R.id.circleimageview);
			cardContainer = (CardContainer) view.findViewById(R.id.cardContainer);
            cardContainer.setGravity(Gravity.TOP);
            cardContainer.setOrientation(Orientations.Orientation.Disordered);
            cardContainer.setPattingTop(16);

			// A failure while starting the avatar load is logged, so the rest of the screen is
			// still set up.
			try {
				setProfilePick(userProfileImage);
			} catch (Exception e) {
				AppLog.handleException("SearchResultsFragment onCreateView  Exception ", e);
			}

			Utility.getInstance().getMessagesWorker().setUserId(Utility.getInstance().getPreferences().userId());

			// Connectivity is checked again here. If it was lost since the first check,
			// displayMessageAndExit is called instead of showing the searching screen.
			if (cd.isConnectingToInternet() == true) {
				findMatch();
			}

			else {
                mUltilities.displayMessageAndExit(getActivity(), "Alert", " working internet connection required");
			}
			// The buttons act on cardContainer's current card; findMatch keeps their container
			// hidden until a search reports results.
			mDislikeButton.setOnClickListener(mOnDislikeClickListener);
            mInfoButton.setOnClickListener(mOnInfoClickListener);
            mWinkButton.setOnClickListener(mOnWinkClickListener);
		}

		return view;
	}

    private Thunk updateMessagesListener = new Thunk() {
        @Override
        public void action() {
			AppLog.Log(TAG, "findUsers");
			// The flag makes this a one-shot. The first messages update starts the search and
			// unregisters the listener. A later onResume registers it again until onPause, but it
			// then only logs.
			if (!mMessagesReceived) {
				mMessagesReceived = true;
				String facebookUserId = preferences.getString("facebookid", "");

				new BackgroundTaskForFindLikeMatched().executeOnExecutor(mThreadPoolExecutor, facebookUserId);

				Utility.getInstance().getMessagesWorker().removeListener(updateMessagesListener);
			}
		}
    };

	private boolean mMessagesReceived = false;

	@Override
	public void onResume() {
		super.onResume();
		// A view created offline has nothing to search with.
		if (preferences != null) {
			Utility.getInstance().getMessagesWorker().addListener(updateMessagesListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered on every pause, so the listener can trigger a search only while the
		// fragment is resumed.
		Utility.getInstance().getMessagesWorker().removeListener(updateMessagesListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The pool stops taking new tasks; a task already running ends when its request's callback
		// clears the wait.
		mThreadPoolExecutor.shutdown();
	}

	/**
	 * Loads the current user's avatar on a new thread. If the fragment still has an activity, it
	 * crops the image to a square of user_image_size pixels, makes it circular and shows it. Each
	 * intermediate bitmap is recycled once the next one exists, and a null download leaves the
	 * image unchanged.
	 */
	private void setProfilePick(final ImageView userProfilImage) {
        final Ultilities mUltilities = new Ultilities();
        new Thread(new Runnable() {
			public void run() {
				String imageUrl = Utility.getInstance().getPreferences().avatarLink();
					final Bitmap bitmapimage = Utility
							.getBitmapFromURL(imageUrl);
			if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
                                ScalingUtilities mScalingUtilities = new ScalingUtilities();
                                if (bitmapimage != null) {
                                    int imageSize = getResources().getDimensionPixelSize(R.dimen.user_image_size);
                                    Bitmap cropedBitmap = mScalingUtilities.createScaledBitmap(bitmapimage, imageSize, imageSize, ScalingUtilities.ScalingLogic.CROP);
                                    bitmapimage.recycle();
                                    Bitmap mBitmap = mUltilities.getCircleBitmap(cropedBitmap, 1);
                                    cropedBitmap.recycle();

                                    userProfilImage.setImageBitmap(mBitmap);
                                }
							}
						});
					}
				}
		}).start();
	}

	/**
	 * Shows the searching animation and message, and starts a fresh card adapter.
	 */
    private void findMatch() {
        userProfileImage.setVisibility(View.VISIBLE);
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoomin);
        animatedView.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {
            }

            public void onAnimationRepeat(Animation a) {

            }

            public void onAnimationEnd(Animation a) {
            }
        });
        animatedView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(R.string.findingpeopleneartou);
        // The buttons stay hidden until onFindMatchResult reports at least one card.
        likeDislikeContainer.setVisibility(View.GONE);
        // The new adapter starts empty; the search success callback fills whichever adapter this
        // field holds.
        adapter = new CardAdapter(getActivity());
    }

    /**
     * Runs one FindUsers request for the current user. doInBackground blocks its pool thread until
     * a callback ends the wait, so onPostExecute runs on the UI thread only after the cards are
     * added or the request has failed.
     */
    private class BackgroundTaskForFindLikeMatched extends AsyncTask<String, Void, Void> {
        /**
         * Starts true, so a reply that arrives after the fragment left the screen produces no
         * alert.
         */
        private boolean isResponseSuccess = true;
        /**
         * Written by the callbacks and read by the polling thread; volatile makes each write
         * visible to the loop.
         */
        private volatile boolean do_wait = false;

        @Override
        protected Void doInBackground(String... facebookUserId) {
			final UserId userId = Utility.getInstance().getUserId_2();
			// Without a user id no request is sent, and the task ends at once as a failure.
			if (userId == null) {
				do_wait = false;
				isResponseSuccess = false;
			} else {
				// do_wait must be true before send() so the loop below keeps polling every 100 ms.
				// The success runnable clears it on the UI thread, a failure on the request's thread.
				do_wait = true;
				Utility.getInstance().getMessagesWorker().setUserId(userId);

				FindUsers findUsers = new FindUsers(userId);
				findUsers.send(new FindUsers.Callback(getActivity()) {
					@Override
					public void success() {
						AppLog.Info("SearchResultsFragment.FindUsers.Success", "Users: %d", users.size());
						runOnUiThread(new Runnable() {
							public void run() {
								// The reply may come after the user has left this screen.
								if (!isAdded()) {
									do_wait = false;
									return;
								}
								// Each title comes from card_name_template, with $0 replaced by
								// the long shown name and $1 by the age. For example, a template
								// "$0, $1" gives the name, a comma and the age.
								String template = getText(R.string.card_name_template).toString();
								// Users are added from last to first, so results U0, U1, U2 end up
								// in the adapter as U2, U1, U0.
								for (int i = users.size() - 1; i >= 0; --i) {
									Preferences p = users.get(i);
									// The avatar link goes into the card's description, which
									// getCardView loads as the image URL.
									CardModel card = new CardModel(
										p.userId(),
										template.replace("$0", p.longShownName()).replace("$1", String.valueOf(p.birth().age())),
										p.avatarLink(),
										getResources().getDrawable(R.drawable.error));

									// The server's blur level is kept on the card; getCardView
									// blurs the image by it and shows the lock button when it is
									// not 0.
									card.setBlur(p.blur());
									card.setOnCardDimissedListener(onCardDimissedListener);
									card.setOnClickListener(onCardClickListener);

									adapter.add(card);
								}

								do_wait = false;
								isResponseSuccess = true;
								// A positive count hides the searching screen and shows the
								// buttons; zero users show the no-result message.
								onFindMatchResult(adapter.getCount());
                                cardContainer.setAdapter(adapter);
						   }
						});
					}

					@Override
					public void fail() {
						// isResponseSuccess is written before the volatile do_wait, so the polling
						// thread sees the failure once its loop ends.
						isResponseSuccess = false;
						do_wait = false;
					}

					// A network error is reported once instead of retrying without end.
					@Override
					public void ioerror() {
						fail();
					}
				});
			}

			// Keep the task alive until the callback has filled the adapter or the request has failed
			while (do_wait) {
				// Polls every 100 ms. An interrupt is only printed and polling continues, so only
				// a callback can end the loop.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AppLog.Log(TAG, "BackgroundTaskForFindLikeMatched onPostExecute  ");
            // isResponseSuccess is false when the user id was null or the request failed.
            if (!isResponseSuccess) {
                AlertDialogManager.errorMessage(getActivity(), "Alert", "Request timeout");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.Log(TAG, "BackgroundTaskForFindLikeMatched onPreExecute  ");
        }
    }

    /**
     * Switches the screen by result size. Zero keeps the avatar, the still circle view and a
     * no-result message with the buttons hidden, and any other size hides those and shows the
     * like/dislike buttons. Both branches stop the searching animation.
     */
    public void onFindMatchResult(int size) {
		if (size == 0) {
			userProfileImage.setVisibility(View.VISIBLE);
			animatedView.clearAnimation();
			animatedView.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(R.string.find_match_no_result);
			likeDislikeContainer.setVisibility(View.GONE);
		} else {
			userProfileImage.setVisibility(View.GONE);
			animatedView.clearAnimation();
			animatedView.setVisibility(View.GONE);
			messageView.setVisibility(View.GONE);
			likeDislikeContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null id, as from a card without one, shows a toast instead. Otherwise the id's toString is
	 * passed to ChatActivity under Constants.FriendUserID.
	 */
	private void startChat(Object friendId) {
		if (friendId == null) {
			Toast.makeText(getActivity(),
					getString(R.string.toast_open_chat_failure),
					Toast.LENGTH_SHORT).show();
		} else {
			Bundle mBundle = new Bundle();
			mBundle.putString(Constants.FriendUserID, friendId.toString());
			Intent mIntent = new Intent(getActivity(), ChatActivity.class);
			mIntent.putExtras(mBundle);
			getActivity().startActivity(mIntent);
		}
	}

    /**
     * Builds each card's view and reuses recycled views through ViewHolder.
     */
    public class CardAdapter extends CardStackAdapter {
        private LayoutInflater mInflater;
        private AQuery aQuery;

        public CardAdapter(final Context mContext) {
            super(mContext);
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            aQuery = new AQuery(mContext);
        }

        @Override
        public View getCardView(int position, final CardModel model, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // The lock listener is attached only when a view is inflated; reused views keep it,
            // and only the tag set below changes per card.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.gg_card_view, null);
                holder.imageView = (ImageView)convertView.findViewById(R.id.card_user_image);
                holder.userInfoTextView = (TextView)convertView.findViewById(R.id.card_user_info);
                holder.lockButton = (ImageButton)convertView.findViewById(R.id.card_lock_button);

                convertView.setTag(holder);

                holder.lockButton.setOnClickListener(mOnLockClickListener);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.userInfoTextView.setId(position);
            holder.imageView.setId(position);
            holder.lockButton.setId(position);

            // The tag tells mOnLockClickListener whose lock was pressed. It is set on every bind
            // because a reused view may now show another card.
            holder.lockButton.setTag(model);

            // Titles are parsed as HTML.
            holder.userInfoTextView.setText(Html.fromHtml(model.getTitle()));
            final AQuery aq = aQuery.id(holder.imageView);

            // The description holds the avatar link, loaded without AQuery's memory or file cache.
            // The bitmap is blurred by the card's blur level and shown, or the error drawable is
            // shown when blurring returns null.
            aq.image(model.getDescription(), false, false, 0, 0, new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    Bitmap blur_bm = BitmapUtilities.getInstance().blurBitmap(bm,  BitmapUtilities.BlurLevel.fromBlur(model.getBlur()));
                    if (blur_bm == null) {
                        iv.setImageResource(R.drawable.error);
                    } else {
                        iv.setImageBitmap(blur_bm);
                    }
                }
            });

            // Cards with blur 0, such as one just unlocked, show no lock button.
            holder.lockButton.setVisibility(model.getBlur() == 0 ? View.GONE : View.VISIBLE);

            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView userInfoTextView;
            ImageButton lockButton;
        }
    }
}
