/*
 * Builds the rows of the account screen for a HeaderListLayout in one of two modes chosen by
 * mShowProfile. Profile mode has three sections: the profile with its cars, the payment cards
 * followed by an "add card" row, and a log-out row. History mode has one section listing bills.
 * setAccountInfo, setBills and the on...Modification/onChangeTab actions update state and call
 * notifyDataSetChanged, so the layout asks again for section and row counts and views. Taps on
 * cars, cards and log-out go to mAccountHandler together with mOnDataEditedListener, and a bill
 * tap opens BillDetailActivity.
 */
package com.qualeren.qualeren.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.ForeignCollection;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.account.AccountHandler;
import com.qualeren.qualeren.activity.BillDetailActivity;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.model.account.Bill;
import com.qualeren.qualeren.model.account.Car;
import com.qualeren.qualeren.model.account.PaymentCard;
import com.qualeren.qualeren.view.HeaderListLayout;

import java.util.List;

public class AccountAdapter extends HeaderListLayout.HeaderListLayoutAdapter {
    /*** LOG TAG ***/
    private static final String LOG_TAG = AccountAdapter.class.getSimpleName();

    /**********************/
    /**** ATTRIBUTES ******/
    /**********************/
    /*** Context ***/
    private Context mContext;
    /*** Typeface ***/
    private Typeface mRegularTypeface, mLightTypeface, mMediumTypeface;
    /*** Adapter Info ***/
    private boolean mShowProfile;
    /**
     * While a car or card edit is in progress, the matching section shows a progress bar in place
     * of its content and has no tap handlers.
     */
    private boolean isCarsBeingEdited, isPaymentCardBeingEdited;
    /*** Model ***/
    private AccountInfo mAccountInfo;
    /**
     * A null list means bills are still loading and shows a progress cell; an empty list shows the
     * error cell.
     */
    private List<Bill> mBills;
    private AccountHandler mAccountHandler;
    private AccountHandler.OnDataEditedListener mOnDataEditedListener;

    /**********************/
    /**** CONSTRUCTOR *****/
    /**********************/
    public AccountAdapter(HeaderListLayout headerListLayout, Context context, AccountHandler accountHandler,
                          AccountHandler.OnDataEditedListener onDataEditedListener) {
        super(headerListLayout);
        mContext = context;
        mRegularTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/IndigoSansRegular.otf");
        mLightTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/IndigoSansLight.otf");
        mMediumTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/IndigoSansRegular.otf");
        /*** Adapter Info ***/
        mShowProfile = true;
        isCarsBeingEdited = false;
        isPaymentCardBeingEdited = false;
        mAccountHandler = accountHandler;
        mOnDataEditedListener = onDataEditedListener;
    }

    /**********************/
    /***** SETTERS ********/
    /**********************/
    /**
     * Set the account information. Update the adapter
     *
     * @param accountInfo
     */
    public void setAccountInfo(AccountInfo accountInfo) {
        this.mAccountInfo = accountInfo;
        // Makes the layout rebuild every row from the new account info, since rows read
        // mAccountInfo directly when drawn.
        notifyDataSetChanged();
    }

    /**
     * Set the list of bills. Update the adapter
     *
     * @param bills
     */
    public void setBills(List<Bill> bills) {
        this.mBills = bills;
        notifyDataSetChanged();
    }

    /**********************/
    /**** DATA SOURCE *****/
    /**********************/
    @Override
    public int numberOfSections() {
        // Profile mode has three sections (profile, cards, log-out) and history mode has one bill
        // section.
        return mShowProfile ? 3 : 1;
    }

    @Override
    public int numberOfRows(int nSection) {
        int nRows = 0;
        if (!mShowProfile) {
            // Even with no bills, one row is kept so the loading or empty-state cell has a place.
            // For example, null gives 1 row, an empty list gives 1 row, and 4 bills give 4 rows.
            nRows = (mBills == null || mBills.size() == 0) ? 1 : mBills.size();
        } else {
            switch (nSection) {
                case 0:
                    // Profile information;
                    nRows = 1;
                    break;
                // Gives one row per card plus one trailing "add card" row: 2 cards give 3 rows.
                // During a card edit, or with a null list, there is a single row. Outside an edit
                // this needs mAccountInfo to be set.
                case 1:
                    // Cards => (N + 1) to show the "add card" cell.
                    nRows = isPaymentCardBeingEdited ? 1 : (mAccountInfo.getPaymentSourcesList() == null ? 1 : mAccountInfo.getPaymentSourcesList().size() + 1);
                    break;
                case 2:
                    // Log out
                    nRows = 1;
                    break;
            }
        }
        return nRows;
    }

    @Override
    public Object getRowItem(int nSection, int nRow) {
        // Rows have no backing item objects; each view is built directly from the adapter's
        // fields.
        return null;
    }

    @Override
    public View getRowView(int nSection, int nRow, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and convertView is not reused, so no cell keeps
        // listeners or visibility left from another row.
        View cell = mShowProfile ? getRowViewForProfile(nSection, nRow, parent) : getRowViewForHistoric(nRow, parent);
        return cell;
    }

    /*** Profile ***/
    private View getRowViewForProfile(int nSection, int nRow, ViewGroup parent) {
        View cell = null;
        switch (nSection) {
            case 0:
                cell = createViewForSection1(parent);
                break;
            case 1:
                cell = createViewForSection2(nRow, parent);
                break;
            case 2:
                cell = createViewForSection3(parent);
                break;
        }
        return cell;
    }

    private View createViewForSection1(ViewGroup parent) {
        View cell = LayoutInflater.from(mContext).inflate(R.layout.cell_account_profile1, parent, false);
        // During a car edit, only the progress bar is shown; the add button gets no listener and
        // no cars are listed.
        if (isCarsBeingEdited) {
            showCarProgressBar(cell, true);
        } else {
            // Add car button
            cell.findViewById(R.id.cell_account_add_car_imageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add button passes true with no car, while a car row passes false with
                    // the tapped car.
                    mAccountHandler.showCarDialog(mAccountInfo, true, mOnDataEditedListener, null);
                }
            });
            // Cars
            ForeignCollection<Car> cars = mAccountInfo.getCarsList();
            // With a null or empty car collection, the container keeps only what the inflated
            // layout already holds.
            if (cars != null && !(cars.size() == 0)) {
                LinearLayout linearLayout = (LinearLayout) cell.findViewById(R.id.cell_account_cars_container_linearLayout);
                addCarsToView(linearLayout, cars);
            }
        }
        return cell;
    }

    /**
     * Switches between the two views: show=true hides the cars container and shows the progress
     * bar, and show=false does the reverse.
     */
    private void showCarProgressBar(View cell, boolean show) {
        int hideIfPositive = show ? View.GONE : View.VISIBLE;
        int hideIfNegative = show ? View.VISIBLE : View.GONE;
        cell.findViewById(R.id.cell_account_cars_container_linearLayout).setVisibility(hideIfPositive);
        cell.findViewById(R.id.cell_account_car_progressBar).setVisibility(hideIfNegative);
    }

    private void addCarsToView(LinearLayout carsContainer, ForeignCollection<Car> cars) {
        for (final Car c : cars) {
            View carLayout = LayoutInflater.from(mContext).inflate(R.layout.subcell_account_car, carsContainer, false);
            ((TextView) carLayout.findViewById(R.id.subcell_account_car_textView)).setText(c.getCar());
            // Each car is inserted at index 0, so cars appear in reverse iteration order (A, B, C
            // are shown as C, B, A), ahead of anything the layout already placed in the container.
            carsContainer.addView(carLayout, 0);
            carLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAccountHandler.showCarDialog(mAccountInfo, false, mOnDataEditedListener, c);
                }
            });
        }
    }

    private View createViewForSection2(int nRow, ViewGroup parent) {
        View cell;
        // During a card edit, the single row is the add-card layout with its image hidden and a
        // progress bar shown, and it has no tap handler.
        if (isPaymentCardBeingEdited) {
            cell = LayoutInflater.from(mContext).inflate(R.layout.cell_account_card, parent, false);
            cell.findViewById(R.id.cell_account_card1_imageView).setVisibility(View.GONE);
            cell.findViewById(R.id.cell_account_card_progressBar).setVisibility(View.VISIBLE);
        } else {
            List<PaymentCard> paymentCards = mAccountInfo.getPaymentSourcesList();
            // The row just past the last card is the add-card cell: with 2 cards, row 2 opens the
            // dialog with true and no card. A null list makes row 0 this cell.
            if (paymentCards == null || nRow == paymentCards.size()) {
                cell = LayoutInflater.from(mContext).inflate(R.layout.cell_account_card, parent, false);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAccountHandler.showPaymentCardDialog(mAccountInfo, true, mOnDataEditedListener, null);
                    }
                });
            } else {
                PaymentCard paymentCard = paymentCards.get(nRow);
                // The first card in the list is treated as the preferred payment method and drawn
                // differently from the rest.
                cell = createCardView(parent, paymentCard, nRow == 0);
            }
        }
        return cell;
    }

    private View createCardView(ViewGroup parent, final PaymentCard paymentCard, boolean isPreferredPaymentMethod) {
        View cell = LayoutInflater.from(mContext).inflate(R.layout.subcell_account_card, parent, false);
        setUpBackgroundInCardView(paymentCard, cell, isPreferredPaymentMethod);
        setUpTextInCardView(paymentCard, cell, isPreferredPaymentMethod);
        setUpIconInCardView(paymentCard, cell, isPreferredPaymentMethod);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountHandler.showPaymentCardDialog(mAccountInfo, false, mOnDataEditedListener, paymentCard);
            }
        });
        return cell;
    }

    private void setUpBackgroundInCardView(PaymentCard card, View cell, boolean isPreferredPaymentMethod) {
        // The preferred card gets the background with rounded corners; the others get the one
        // without corners.
        if (isPreferredPaymentMethod) {
            cell.findViewById(R.id.subcell_account_card_linearLayout).setBackgroundResource(R.drawable.cell_w_rounded_gray_strong_corners);
        } else {
            cell.findViewById(R.id.subcell_account_card_linearLayout).setBackgroundResource(R.drawable.cell_w_rounded_gray_strong_no_corners);
        }
    }

    private void setUpIconInCardView(PaymentCard card, View cell, boolean isPreferredPaymentMethod) {
        Drawable image = getCardIcon(card);
        if (image != null) {
            ((ImageView) cell.findViewById(R.id.subcell_account_card_imageView)).setImageDrawable(image);
        }
        // Only the preferred card shows the valid-card icon, placed to the right of its type text.
        if (isPreferredPaymentMethod) {
            Drawable imageValid = mContext.getResources().getDrawable(R.drawable.account_correct_card_icon);
            ((TextView) cell.findViewById(R.id.subcell_account_card_type_textView)).setCompoundDrawablesWithIntrinsicBounds(null, null, imageValid, null);
        }
    }

    private Drawable getCardIcon(PaymentCard card) {
        // Names are upper-cased before comparing, so "Visa" and "visa" both match. Any other name
        // returns null and leaves the layout's default image. This needs a non-null card name.
        if (card.getName().toUpperCase().equals("MASTERCARD")) {
            return mContext.getResources().getDrawable(R.drawable.account_mastercard_icon);
        } else if (card.getName().toUpperCase().equals("VISA")) {
            return mContext.getResources().getDrawable(R.drawable.account_visa_icon);
        }
        return null;
    }

    private void setUpTextInCardView(PaymentCard card, View cell, boolean isPreferredPaymentMethod) {
        // Only the preferred card shows its source text; the number view is hidden on the others.
        if (isPreferredPaymentMethod) {
            ((TextView) cell.findViewById(R.id.subcell_account_card_number_textView)).setText(card.getSource());
        } else {
            cell.findViewById(R.id.subcell_account_card_number_textView).setVisibility(View.GONE);
        }
        ((TextView) cell.findViewById(R.id.subcell_account_card_type_textView)).setText(card.getName().toUpperCase());
        ((TextView) cell.findViewById(R.id.subcell_account_card_name_textView)).setText(mAccountInfo.getName() + " " + mAccountInfo.getSurname());
        // Set typeface
        ((TextView) cell.findViewById(R.id.subcell_account_card_type_textView)).setTypeface(mMediumTypeface);
        ((TextView) cell.findViewById(R.id.subcell_account_card_number_textView)).setTypeface(mLightTypeface);
        ((TextView) cell.findViewById(R.id.subcell_account_card_name_textView)).setTypeface(mLightTypeface);
    }

    private View createViewForSection3(ViewGroup parent) {
        View cell = LayoutInflater.from(mContext).inflate(R.layout.cell_account_logout, parent, false);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the same listener so the owner is told about the log-out
                // outcome.
                mAccountHandler.showLogOutDialog(mOnDataEditedListener);
            }
        });
        return cell;
    }

    /*** History ***/
    private View getRowViewForHistoric(int nRow, ViewGroup parent) {
        //Reset cell
        View cell = LayoutInflater.from(mContext).inflate(R.layout.cell_account_bill, null);
        // A null bill list means loading: the progress bar is shown and the bill content is
        // hidden.
        if (mBills == null) {
            cell.findViewById(R.id.cell_account_bill_progressBar).setVisibility(View.VISIBLE);
            cell.findViewById(R.id.cell_account_bill_linearLayout).setVisibility(View.GONE);
        } else if (mBills.size() == 0) {
            // An empty bill list swaps the bill content for the error view in the single row.
            cell.findViewById(R.id.cell_account_bill_linearLayout).setVisibility(View.GONE);
            cell.findViewById(R.id.cell_account_bill_error).setVisibility(View.VISIBLE);
        } else {
            // The row index maps straight to the bill list, since numberOfRows returns its size
            // when it is non-empty.
            final Bill bill = mBills.get(nRow);
            createBillView(bill, cell);
        }
        return cell;
    }

    private void createBillView(final Bill bill, View cell) {
        Parking p = null;
        try {
            // The parking is looked up with "00" appended to the bill's unique ID. Any exception
            // leaves p null, and the title is then set to an empty string.
            p = Parking.getParkingWithCode(bill.getUniqueID() + "00");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) cell.findViewById(R.id.cell_account_bill_title_textView)).setText(p == null ? "" : p.getName());
        ((TextView) cell.findViewById(R.id.cell_account_bill_date_textView)).setText(bill.getStopTimeText());
        ((TextView) cell.findViewById(R.id.cell_account_bill_amount_textView)).setText(bill.getAmountText());
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bill is captured by the listener, so the detail screen opens for the row's
                // bill as it was at bind time.
                mContext.startActivity(BillDetailActivity.makeIntent(mContext, bill));
            }
        });
    }

    // Header view
    @Override
    public boolean hasSectionHeaderView(int section) {
        boolean hasHeaderView = false;
        // In profile mode, the profile and card sections have headers and the log-out section has
        // none. History mode has no headers.
        if (mShowProfile) {
            switch (section) {
                case 0:
                    hasHeaderView = true;
                    break;
                case 1:
                    hasHeaderView = true;
                    break;
                case 2:
                    hasHeaderView = false;
                    break;
            }
        }
        return hasHeaderView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // A new header is inflated on every call, ignoring the passed convertView.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.header_account_top, parent, false);
        TextView sectionTitleTextView = ((TextView) convertView.findViewById(R.id.header_account_top_title_textView));
        sectionTitleTextView.setTypeface(mMediumTypeface);
        switch (section) {
            case 0:
                // Profile information;
                sectionTitleTextView.setText(mContext.getString(R.string.account_header_title_informations));
                break;
            case 1:
                // Cards
                sectionTitleTextView.setText(mContext.getString(R.string.account_header_title_cards));
                break;
            // Section 2 would get a header with no title, but hasSectionHeaderView reports none
            // for it.
            case 2:
                // Log out
                break;
        }
        return convertView;
    }

    /**********************/
    /**** ACTIONS ******/
    /**********************/
    public void onChangeTab(boolean showInfo) {
        // true shows the profile sections and false shows the bill history; the section count
        // changes with it.
        mShowProfile = showInfo;
        notifyDataSetChanged();
    }

    public void onCarModification(AccountInfo accountInfo, boolean isCarsBeingEdited) {
        // The flag is set before setAccountInfo so the refresh it triggers already draws the car
        // section in the new state.
        this.isCarsBeingEdited = isCarsBeingEdited;
        setAccountInfo(accountInfo);
    }

    public void onPaymentCardModification(AccountInfo accountInfo, boolean isPaymentCardBeingEdited) {
        this.isPaymentCardBeingEdited = isPaymentCardBeingEdited;
        setAccountInfo(accountInfo);
    }
}
