/*
 * Backs a list view of pauses (PauseCell rows), which can be linked to lettered map markers.
 * SetData sets the row order and the letter map. Pauses whose title matches a marker title come
 * first, in marker letter order, and the rest follow; the ordered list is then passed to
 * BreakList.getInstance(). getView builds each row from that list, in a normal or compact layout
 * chosen once at construction. A row shows the marker letter, the distance to the current exit, up
 * to three pause-type icons resolved through the theme list, and the pause picture; the last
 * position is drawn as a mail row, except in compact mode when no letter map has been set.
 */
package com.lorlalia.waynote.exit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlalia.db.PauseCell;
import com.lorlalia.db.ThemeCell;
import com.lorlalia.tools.AndroidTypefaceUtility;
import com.lorlalia.tools.BreakList;
import com.lorlalia.tools.Tools;
import com.lorlalia.waynote.HomeActivity;
import com.lorlalia.waynote.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class BreakListAdapter extends BaseAdapter {
	/**
	 * Holds the subviews of one inflated row. Each pause row built by the display methods gets its
	 * own holder, filled through findViewById and attached as the row's tag.
	 */
	static class ViewHolder {
		TextView breakHours;
		TextView exitNumber;
		TextView breakName;
		TextView breakDist;
		TextView breakDescription;
		ImageView breakImage;

		TextView typePauseText;
		ImageView typePauseImage;
		TextView plus1;
		TextView plus2;
		ImageView typePauseImage1;
		ImageView typePauseImage2;

		TextView alphabetCircle;
	}

	private LayoutInflater mInflater;
	/**
	 * Rows in display order. getCount, getItem and every row builder read it, and SetData either
	 * refills this same object or replaces it.
	 */
	private ArrayList<PauseCell> listDetails;
	/**
	 * Theme list that getPictureName searches. It may be null, and then every type maps to the
	 * default icon.
	 */
	private ArrayList<ThemeCell> mThemes;
	private Context mContext;
	/**
	 * Maps a letter key to its map marker. It stays null until SetData receives a letter map; once
	 * set, it is a TreeMap in LETTER_ORDER, so the row builders scan its keys in letter order.
	 */
	Map<String, MarkerOptions> mLetters;
	private ArrayList<PauseCell> allPauses;
	/**
	 * Fixed in the constructor; it makes getView use displaySmallMode instead of
	 * displayNormalMode.
	 */
	private boolean mDisplayInSmallMode = false;

	/**
	 * Compares without case first, then breaks ties case-sensitively. So "a" and "A" first compare
	 * equal, then "A" (65) sorts before "a" (97); only identical strings return 0.
	 */
	private static Comparator<String> ALPHABETICAL_ORDER = new Comparator<String>() {
		@Override
		public int compare(String str1, String str2) {
			int res = String.CASE_INSENSITIVE_ORDER.compare(str1, str2);
			if (res == 0) {
				res = str1.compareTo(str2);
			}
			return res;
		}
	};

	/**
	 * Orders the letter keys of the map markers: shorter keys first, so "A" to "Z" come before
	 * "AA", then each length in natural order.
	 */
	public static Comparator<String> LETTER_ORDER = new Comparator<String>() {
		@Override
		public int compare(String str1, String str2) {
			if (str1.length() != str2.length()) {
				return str1.length() - str2.length();
			}
			// Keys of the same length fall back to String.compareTo, so "AB" comes before "BA".
			return str1.compareTo(str2);
		}
	};

	/**
	 * Keeps the results list itself, not a copy, so the clear at the start of SetData also empties
	 * the caller's list. The letter map stays null until SetData gets one.
	 */
	public BreakListAdapter(Context context, ArrayList<ThemeCell> themes, ArrayList<PauseCell> results,
			boolean displayInSmallMode) {
		mDisplayInSmallMode = displayInSmallMode;
		listDetails = results;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mThemes = themes;
	}

	public void SetData(ArrayList<PauseCell> results, ArrayList<ThemeCell> themes,
			HashMap<String, MarkerOptions> letters) {

		// Empties the current list object in place. In the letter branch with non-null results,
		// the new rows are added back into this same object.
		listDetails.clear();

		// With null letters, mLetters keeps whatever an earlier call stored.
		// A null results list is shown as an empty list.
		if (letters == null) {
			listDetails = results != null ? results : new ArrayList<PauseCell>();
		} else {
			// TreeMap orders the letter keys in LETTER_ORDER, so "AA" sorts after "Z". Pauses with
			// a marker are listed in that order.
			Map<String, MarkerOptions> map = new TreeMap<>(LETTER_ORDER);
			map.putAll(letters);
			if (map == null || results == null) {
				listDetails = results != null ? results : new ArrayList<PauseCell>();
			} else {
				// pauses that have a letter marker come first, in letter order
				for (Map.Entry<String, MarkerOptions> entry : map.entrySet()) {
					MarkerOptions value = entry.getValue();
					// Each marker claims at most one pause: the first remaining one whose title
					// equals the marker title, ignoring case. Because that pause is removed from
					// results, two markers with the same title take two different pauses, and the
					// caller's results list ends up holding only the unmatched pauses, in their
					// original order.
					for (PauseCell cell : results) {
						if (value.getTitle() != null && value.getTitle().equalsIgnoreCase(cell.title)) {
							listDetails.add(cell);
							results.remove(cell);
							break;
						}
					}
				}
				// Example: markers A for "Lac" and B for "Gare" over results [Gare, Parc, Lac]. A
				// takes Lac, leaving [Gare, Parc]; B takes Gare, leaving [Parc]; the final list is
				// [Lac, Gare, Parc].
				listDetails.addAll(results);
			}
			// Reached even when results is null, so the new letter map is stored while the list is
			// empty.
			mLetters = map;
		}

		mThemes = themes;
		allPauses = HomeActivity.getInstance().getAllPauses();
		// Passes the final ordered list object, the same one getCount and getItem read, to
		// BreakList.getInstance().
		BreakList.getInstance().setBreakList(listDetails);
	}

	@Override
	public int getCount() {
		// The count includes the last pause, which is drawn as the mail row whenever the mail
		// branch applies.
		return listDetails.size();
	}

	@Override
	public Object getItem(int position) {
		return listDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids follow the current order and change when SetData reorders
		// rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mDisplayInSmallMode) {
			return displaySmallMode(position, convertView, parent);
		} else {
			return displayNormalMode(position, convertView, parent);
		}
	}

	/**
	 * Builds full-layout rows. Each pause row gets a newly inflated view and holder, filled in
	 * this order: title, distance, letter badge, type icons, picture, then the app font applied to
	 * the whole row. An empty list makes size - 1 equal -1, so no position reaches the mail
	 * branch.
	 */
	private View displayNormalMode(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View row = null;
		// the last row shows the mail layout instead of a pause
		if (position == listDetails.size() - 1) {
			row = mInflater.inflate(R.layout.item_mail, null);
			AndroidTypefaceUtility.setGenericFont(mContext, row);
		} else {
			row = mInflater.inflate(R.layout.item_break_view, null);
			holder = new ViewHolder();
			holder.breakName = (TextView) row.findViewById(R.id.break_title_break_list);
			holder.breakDist = (TextView) row.findViewById(R.id.break_dist_break_list);
			holder.breakImage = (ImageView) row.findViewById(R.id.break_img_break_list);

			holder.typePauseText = (TextView) row.findViewById(R.id.typePauseText);
			holder.typePauseImage = (ImageView) row.findViewById(R.id.typePauseImage);

			holder.plus1 = (TextView) row.findViewById(R.id.plus1);
			holder.plus2 = (TextView) row.findViewById(R.id.plus2);
			holder.typePauseImage1 = (ImageView) row.findViewById(R.id.typePauseImage1);
			holder.typePauseImage2 = (ImageView) row.findViewById(R.id.typePauseImage2);

			holder.alphabetCircle = (TextView) row.findViewById(R.id.alphabetCircle);

			row.setTag(holder);

			PauseCell details = listDetails.get(position);
			holder.breakName.setText(details.title);

			// -1 marks an unknown distance and shows "--". Any other value also reads
			// currentExit.num, so currentExit must be set whenever a distance is present. Example:
			// 12 with exit 5 gives "à 12 <unit> de la sortie 5".
			if (details.distFromCurrentExit != -1)
				holder.breakDist.setText("à " + details.distFromCurrentExit + " "
						+ mContext.getString(R.string.distance_unit) + " de la sortie " + details.currentExit.num);
			else
				holder.breakDist.setText("à -- " + mContext.getString(R.string.distance_unit));

			boolean isShow = false;
			String key = "";
			// Finds the key whose marker title equals this pause title, ignoring case. In the
			// TreeMap the earliest key in letter order wins, and with no match the badge is
			// hidden.
			if (mLetters != null) {
				for (Map.Entry<String, MarkerOptions> entry : mLetters.entrySet()) {
					MarkerOptions value = entry.getValue();
					if (value.getTitle() != null && value.getTitle().equalsIgnoreCase(details.title)) {
						key = entry.getKey();
						isShow = true;
						break;
					}
				}
				holder.alphabetCircle.setText(key);
				holder.alphabetCircle.setVisibility(isShow ? View.VISIBLE : View.GONE);
			} else {
				holder.alphabetCircle.setVisibility(View.GONE);
			}

			// The extra type icons start hidden and are shown below only when there are two or
			// three types.
			holder.plus1.setVisibility(View.GONE);
			holder.plus2.setVisibility(View.GONE);
			holder.typePauseImage1.setVisibility(View.GONE);
			holder.typePauseImage2.setVisibility(View.GONE);

			// tdp holds up to three space-separated pause types
			String pauseType = details.tdp;
			if (pauseType != null) {
				// "A B" splits into two tokens: the first is the main type, shown as text and
				// icon, and the second uses plus1 and typePauseImage1. Three tokens also use plus2
				// and typePauseImage2, while four or more show only the main type. A tdp made only
				// of spaces splits into an empty array, so the else branch falls back to the raw
				// tdp.
				String[] pauseTypes = pauseType.split(" ");
				if (pauseTypes.length > 0) {

					if (pauseTypes.length == 2) {
						holder.plus1.setVisibility(View.VISIBLE);
						holder.typePauseImage1.setVisibility(View.VISIBLE);

						String pictureName = pauseTypes[1];
						if (!Tools.CheckIsStringEmpty(pictureName))
							Tools.SetImageView(getPictureName(pictureName), holder.typePauseImage1);
					} else {
						if (pauseTypes.length == 3) {
							holder.plus1.setVisibility(View.VISIBLE);
							holder.plus2.setVisibility(View.VISIBLE);
							holder.typePauseImage1.setVisibility(View.VISIBLE);
							holder.typePauseImage2.setVisibility(View.VISIBLE);

							String pictureName = pauseTypes[1];
							if (!Tools.CheckIsStringEmpty(pictureName))
								Tools.SetImageView(getPictureName(pictureName), holder.typePauseImage1);

							pictureName = pauseTypes[2];
							if (!Tools.CheckIsStringEmpty(pictureName))
								Tools.SetImageView(getPictureName(pictureName), holder.typePauseImage2);
						}
					}
					// The type text only ever shows this first token, never the extras.
					pauseType = pauseTypes[0];
				} else
					pauseType = details.tdp;

				if (!Tools.CheckIsStringEmpty(pauseType))
					Tools.SetImageView(getPictureName(pauseType), holder.typePauseImage);

				holder.typePauseText.setText(pauseType);
			}

			// picture_1 is passed to SetImageView as is, while type tokens go through
			// getPictureName first.
			String picture_str = details.picture_1;
			if (!Tools.CheckIsStringEmpty(picture_str))
				Tools.SetImageView(picture_str, holder.breakImage);

			AndroidTypefaceUtility.setGenericFont(mContext, row);
		}

		return row;
	}

	/**
	 * Builds compact-layout rows. With a letter map it does the same as displayNormalMode using
	 * small_break_item_view, including the mail row at the last position; without one, every
	 * position, the last included, is a pause row.
	 */
	private View displaySmallMode(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View row = null;
		if (mLetters != null) {
			if (position == listDetails.size() - 1) {
				row = mInflater.inflate(R.layout.item_mail, null);
				AndroidTypefaceUtility.setGenericFont(mContext, row);
			} else {
				row = mInflater.inflate(R.layout.small_break_item_view, null);
				holder = new ViewHolder();
				holder.breakName = (TextView) row.findViewById(R.id.break_title_break_list);
				holder.breakDist = (TextView) row.findViewById(R.id.break_dist_break_list);
				holder.breakImage = (ImageView) row.findViewById(R.id.break_img_break_list);

				holder.typePauseText = (TextView) row.findViewById(R.id.typePauseText);
				holder.typePauseImage = (ImageView) row.findViewById(R.id.typePauseImage);

				holder.plus1 = (TextView) row.findViewById(R.id.plus1);
				holder.plus2 = (TextView) row.findViewById(R.id.plus2);
				holder.typePauseImage1 = (ImageView) row.findViewById(R.id.typePauseImage1);
				holder.typePauseImage2 = (ImageView) row.findViewById(R.id.typePauseImage2);

				holder.alphabetCircle = (TextView) row.findViewById(R.id.alphabetCircle);

				row.setTag(holder);

				PauseCell details = listDetails.get(position);
				holder.breakName.setText(details.title);

				if (details.distFromCurrentExit != -1)
					holder.breakDist.setText("à " + details.distFromCurrentExit + " "
							+ mContext.getString(R.string.distance_unit) + " de la sortie " + details.currentExit.num);
				else
					holder.breakDist.setText("à -- " + mContext.getString(R.string.distance_unit));

				boolean isShow = false;
				String key = "";
				if (mLetters != null) {
					for (Map.Entry<String, MarkerOptions> entry : mLetters.entrySet()) {
						MarkerOptions value = entry.getValue();
						if (value.getTitle() != null && value.getTitle().equalsIgnoreCase(details.title)) {
							key = entry.getKey();
							isShow = true;
							break;
						}
					}
					holder.alphabetCircle.setText(key);
					holder.alphabetCircle.setVisibility(isShow ? View.VISIBLE : View.GONE);
				} else {
					holder.alphabetCircle.setVisibility(View.GONE);
				}

				holder.plus1.setVisibility(View.GONE);
				holder.plus2.setVisibility(View.GONE);
				holder.typePauseImage1.setVisibility(View.GONE);
				holder.typePauseImage2.setVisibility(View.GONE);

				String pauseType = details.tdp;
				if (pauseType != null) {
					String[] pauseTypes = pauseType.split(" ");
					if (pauseTypes.length > 0) {

						if (pauseTypes.length == 2) {
							holder.plus1.setVisibility(View.VISIBLE);
							holder.typePauseImage1.setVisibility(View.VISIBLE);

							String pictureName = pauseTypes[1];
							if (!Tools.CheckIsStringEmpty(pictureName))
								Tools.SetImageView(getPictureName(pictureName), holder.typePauseImage1);
						} else {
							if (pauseTypes.length == 3) {
								holder.plus1.setVisibility(View.VISIBLE);
								holder.plus2.setVisibility(View.VISIBLE);
								holder.typePauseImage1.setVisibility(View.VISIBLE);
								holder.typePauseImage2.setVisibility(View.VISIBLE);

								String pictureName = pauseTypes[1];
								if (!Tools.CheckIsStringEmpty(pictureName))
									Tools.SetImageView(getPictureName(pictureName), holder.typePauseImage1);

								pictureName = pauseTypes[2];
								if (!Tools.CheckIsStringEmpty(pictureName))
									Tools.SetImageView(getPictureName(pictureName), holder.typePauseImage2);
							}
						}
						pauseType = pauseTypes[0];
					} else
						pauseType = details.tdp;

					if (!Tools.CheckIsStringEmpty(pauseType))
						Tools.SetImageView(getPictureName(pauseType), holder.typePauseImage);

					holder.typePauseText.setText(pauseType);
				}

				String picture_str = details.picture_1;
				if (!Tools.CheckIsStringEmpty(picture_str))
					Tools.SetImageView(picture_str, holder.breakImage);

				AndroidTypefaceUtility.setGenericFont(mContext, row);
			}
		} else {
			// With no letter map, the last position is an ordinary pause row, and the null
			// mLetters below always sets the badge to GONE.
			row = mInflater.inflate(R.layout.small_break_item_view, null);
			holder = new ViewHolder();
			holder.breakName = (TextView) row.findViewById(R.id.break_title_break_list);
			holder.breakDist = (TextView) row.findViewById(R.id.break_dist_break_list);
			holder.breakImage = (ImageView) row.findViewById(R.id.break_img_break_list);

			holder.typePauseText = (TextView) row.findViewById(R.id.typePauseText);
			holder.typePauseImage = (ImageView) row.findViewById(R.id.typePauseImage);

			holder.plus1 = (TextView) row.findViewById(R.id.plus1);
			holder.plus2 = (TextView) row.findViewById(R.id.plus2);
			holder.typePauseImage1 = (ImageView) row.findViewById(R.id.typePauseImage1);
			holder.typePauseImage2 = (ImageView) row.findViewById(R.id.typePauseImage2);

			holder.alphabetCircle = (TextView) row.findViewById(R.id.alphabetCircle);

			row.setTag(holder);

			PauseCell details = listDetails.get(position);
			holder.breakName.setText(details.title);

			if (details.distFromCurrentExit != -1)
				holder.breakDist.setText("à " + details.distFromCurrentExit + " "
						+ mContext.getString(R.string.distance_unit) + " de la sortie " + details.currentExit.num);
			else
				holder.breakDist.setText("à -- " + mContext.getString(R.string.distance_unit));

			boolean isShow = false;
			String key = "";
			if (mLetters != null) {
				for (Map.Entry<String, MarkerOptions> entry : mLetters.entrySet()) {
					MarkerOptions value = entry.getValue();
					if (value.getTitle() != null && value.getTitle().equalsIgnoreCase(details.title)) {
						key = entry.getKey();
						isShow = true;
						break;
					}
				}
				holder.alphabetCircle.setText(key);
				holder.alphabetCircle.setVisibility(isShow ? View.VISIBLE : View.GONE);
			} else {
				holder.alphabetCircle.setVisibility(View.GONE);
			}

			holder.plus1.setVisibility(View.GONE);
			holder.plus2.setVisibility(View.GONE);
			holder.typePauseImage1.setVisibility(View.GONE);
			holder.typePauseImage2.setVisibility(View.GONE);

			String pauseType = details.tdp;
			if (pauseType != null) {
				String[] pauseTypes = pauseType.split(" ");
				if (pauseTypes.length > 0) {

					if (pauseTypes.length == 2) {
						holder.plus1.setVisibility(View.VISIBLE);
						holder.typePauseImage1.setVisibility(View.VISIBLE);

						String pictureName = pauseTypes[1];
						if (!Tools.CheckIsStringEmpty(pictureName))
							Tools.SetImageView(getPictureName(pictureName), holder.typePauseImage1);
					} else {
						if (pauseTypes.length == 3) {
							holder.plus1.setVisibility(View.VISIBLE);
							holder.plus2.setVisibility(View.VISIBLE);
							holder.typePauseImage1.setVisibility(View.VISIBLE);
							holder.typePauseImage2.setVisibility(View.VISIBLE);

							String pictureName = pauseTypes[1];
							if (!Tools.CheckIsStringEmpty(pictureName))
								Tools.SetImageView(getPictureName(pictureName), holder.typePauseImage1);

							pictureName = pauseTypes[2];
							if (!Tools.CheckIsStringEmpty(pictureName))
								Tools.SetImageView(getPictureName(pictureName), holder.typePauseImage2);
						}
					}
					pauseType = pauseTypes[0];
				} else
					pauseType = details.tdp;

				if (!Tools.CheckIsStringEmpty(pauseType))
					Tools.SetImageView(getPictureName(pauseType), holder.typePauseImage);

				holder.typePauseText.setText(pauseType);
			}

			String picture_str = details.picture_1;
			if (!Tools.CheckIsStringEmpty(picture_str))
				Tools.SetImageView(picture_str, holder.breakImage);

			AndroidTypefaceUtility.setGenericFont(mContext, row);
		}
		return row;
	}

	/**
	 * Maps a type to the picture of the theme whose name matches it, ignoring case. It falls back
	 * to "picto_nature.png" when there is no theme list or no match. The loop does not stop at the
	 * first match, so with duplicate theme names the last one wins.
	 */
	String getPictureName(String type) {
		String res = "picto_nature.png";
		if (mThemes != null) {
			for (ThemeCell theme : mThemes)
				if (theme.theme.equalsIgnoreCase(type))
					res = theme.picture;
		}

		return res;
	}

	/**
	 * Turns a zero-based index into a marker letter: 0 to 25 give "A" to "Z", and later positions
	 * give two letters. These keys sort under LETTER_ORDER in the same order as their positions.
	 * Only 0 to 701 ("ZZ") are valid, since 702 would need alphabet[26].
	 */
	String getLetter(int position) {
		String res = "";
		String alphabet[] = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
				"S", "T", "U", "V", "W", "X", "Y", "Z" };
		if (position >= alphabet.length) {
			// Example: for 27, countOfFirstChar = 27 / 26 = 1, so the result is alphabet[0] +
			// alphabet[27 - 26] = "AB"; 26 gives "AA" and 52 gives "BA".
			int countOfFirstChar = position / alphabet.length;
			res = alphabet[countOfFirstChar - 1] + alphabet[position - alphabet.length * (countOfFirstChar)];
		} else
			res = alphabet[position];

		return res;
	}

}
