/*
 * Shows the signed-in bidder's auction watch list one page at a time. Each page is fetched from
 * the server as JSON, and the user can step to the next or previous page, jump to a typed page
 * number, open a lot's detail screen or remove a lot. onCreateView binds the views and creates
 * empty state, and onStart wires the listeners and calls loadData unless a page has already
 * loaded. loadData sends the stored credentials and pageNo to the server, and its callback
 * rebuilds watchList and installs a new WatchListAdapter. Each response updates pageNo and
 * totalPage, which bound the page navigation, while the adapter reads watchList and the
 * credentials directly from the enclosing fragment.
 */
package com.zennetec.myaccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.auction.AuctionItemDetailActivity;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWatchListFragment extends Fragment implements View.OnClickListener {

    /**
     * Filled by loadData from shared preferences. The removal request in the adapter reuses them,
     * so they hold real values only after loadData has run at least once.
     */
    String username, password, bidderid;
    /**
     * Reused for every page load; each loadData call overwrites the same five keys, so entries
     * never accumulate.
     */
    HashMap<String, String> parametersMap;
    /**
     * Backing list for WatchListAdapter. It is cleared at the start of each load, refilled by the
     * response callback, and shrunk in place when a lot is removed.
     */
    ArrayList<WatchListItem> watchList;

    /**
     * Becomes true only after a response has been parsed without error. onStart fetches only while
     * it is false, so returning to a loaded fragment does not fetch again, and a failed load is
     * retried on the next onStart.
     */
    boolean loaded = false;

    EditText etPageNo;
    TextView tvTotalPage;
    ProgressDialog dialog;
    /**
     * pageNo is the 1-based page sent to the server and is replaced by the server's "pageno".
     * totalPage stays 0 until the first response sets it from "totalpages", and it bounds the
     * next-page and jump checks.
     */
    int pageNo = 1, totalPage;

    /**
     * Kept so the response callback can find the empty-state text and relativeLayout after
     * onCreateView has returned.
     */
    View view;
    ImageButton btnNextPage;
    ImageButton btnPrevPage;
    Button btnGo;
    /**
     * Given focus after a page jump so that the page field loses focus.
     */
    LinearLayout blankfocus;

    private RecyclerView recyclerView;
    /**
     * Stays null until the first page with rows arrives. The removal callback notifies through
     * this field.
     */
    private RecyclerView.Adapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mycreditlimit, container, false);
        btnNextPage = (ImageButton) view.findViewById(R.id.btn_nextPage);
        btnPrevPage = (ImageButton) view.findViewById(R.id.btn_previousPage);
        etPageNo = (EditText) view.findViewById(R.id.et_pageno);
        tvTotalPage = (TextView) view.findViewById(R.id.tv_totalpage);
        blankfocus = (LinearLayout) view.findViewById(R.id.blankfocus);
        btnGo = (Button) view.findViewById(R.id.btn_go);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Lays the rows out as a single vertical list.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // A fresh list and map are created with every new view, so loaded is reset as well. That
        // makes onStart fetch again rather than leave the new list empty.
        parametersMap = new HashMap<>();
        watchList = new ArrayList<>();
        loaded = false;
        // One dialog is reused for every page load: loadData shows it, and the callback's finally
        // block dismisses it.
        dialog = new ProgressDialog(getContext());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pressing Enter in the page field starts the same jump as the Go button. Acting only on
        // ACTION_DOWN keeps one key press from triggering two loads, and returning false lets the
        // event continue to default handling.
        etPageNo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            searchWatchListInfo();
                            break;
                    }
                }
                return false;
            }
        });

        // Gaining focus clears the field so a new number can be typed, and it forces the keyboard
        // open. searchWatchListInfo later moves focus away and writes the current page back into
        // the field.
        etPageNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    etPageNo.setText("");
                    showKeyboard(etPageNo);
                }
            }
        });

        // Skipped when a page is already shown. Navigation handlers clear loaded themselves before
        // calling loadData directly.
        if (!loaded) {
            if (ConnectionDetector.checkConnection(getContext())) {
                loadData();
            } else {
                NoInternetDialog noInternetDialog = new NoInternetDialog();
                noInternetDialog.show(getActivity().getSupportFragmentManager(), "NO INTERNET");
            }
        }

        // Setting these listeners on every onStart replaces the previous ones, so clicks are never
        // handled twice.
        btnNextPage.setOnClickListener(this);
        btnPrevPage.setOnClickListener(this);
        btnGo.setOnClickListener(this);
    }

    // Load data from server
    public void loadData() {
        // Credentials are re-read on every call. The request then carries pageNo as text, so
        // pageNo 2 is sent as "2" together with the page size taken from resources.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
        username = sharedPreferences.getString("username", "");
        password = sharedPreferences.getString("password", "");
        bidderid = sharedPreferences.getString("bidderid", "");


        parametersMap.put("txtUserName", username);
        parametersMap.put("txtPassword", password);
        parametersMap.put("BidderId", bidderid);
        parametersMap.put("pageNo", String.valueOf(pageNo));
        parametersMap.put("maximumRows", getResources().getString(R.string.maximumRows));
        // Non-cancelable, so the user cannot act on the screen until the callback dismisses the
        // dialog.
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();

        // The old rows are emptied before the request, and the adapter is notified because it
        // reads watchList's size directly. Without the notify, the RecyclerView would hold rows
        // that no longer exist in the list.
        watchList.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        DownloadJSONData downloadJSONData = new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.watchListURL), parametersMap, new Callback() {
            @Override
            public void getJSONData(String response) {
                try {
                    // If the fragment was detached while the request ran, the callback returns
                    // without touching any views. The finally block still runs and dismisses the
                    // dialog.
                    if (!isAdded())
                        return;
                    JSONObject jsonObject = new JSONObject(response);
                    // The server's page numbers replace the local ones, so the page field and the
                    // navigation bounds match what was actually returned.
                    pageNo = jsonObject.getInt("pageno");
                    totalPage = jsonObject.getInt("totalpages");

                    etPageNo.setText(String.valueOf(pageNo));
                    tvTotalPage.setText("/ " + totalPage);

                    JSONArray watchListArray = jsonObject.getJSONArray("watchlistdetails");

                    // A non-empty page shows the list and hides the empty-state text, which an
                    // earlier empty page may have made visible.
                    if (watchListArray.length() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        TextView tv = (TextView) view.findViewById(R.id.tv_no_data_available);
                        tv.setVisibility(View.GONE);
                        for (int i = 0; i < watchListArray.length(); i++) {
                            JSONObject jsonObject1 = watchListArray.getJSONObject(i);
                            int wid = jsonObject1.getInt("watchlistid");
                            String auctionid = jsonObject1.getString("auctionid");
                            String auctionwiseitemid = jsonObject1.getString("auctionwiseitemid");
                            String acode = jsonObject1.getString("auctioncode");
                            String catname = jsonObject1.getString("catname");
                            boolean iswithdraw = jsonObject1.getBoolean("iswithdraw");
                            String lotno = jsonObject1.getString("lotno");
                            String normalimagepath = jsonObject1.getString("normalimagepath");
                            String itemmaterial = jsonObject1.getString("itemmaterial");
                            // The JSON key "openingprice" feeds the estimated price, which
                            // onBindViewHolder splits as two numbers joined by "-". The key
                            // "minprice" feeds the opening price.
                            String estimatedPrice = jsonObject1.getString("openingprice");
                            String nextbidamount = jsonObject1.getString("nextbidamount");
                            String openingPrice = jsonObject1.getString("minprice");
                            String currentbidamount = jsonObject1.getString("currentbidamount");
                            boolean iseauction = jsonObject1.getBoolean("iseauction");

                            // The constructor takes material before isWithDrawn, which is not the
                            // order the values are read above.
                            WatchListItem watchListItem = new WatchListItem(wid, auctionid, auctionwiseitemid, acode, catname, itemmaterial, iswithdraw, lotno, estimatedPrice, openingPrice, currentbidamount, nextbidamount, normalimagepath, iseauction);
                            watchList.add(watchListItem);
                        }
                        // A new adapter is created on each load instead of notifying the old one.
                        // As an inner class, it reads the refilled watchList from the fragment.
                        adapter = new WatchListAdapter();
                        recyclerView.setAdapter(adapter);


                    } else {
                        // An empty page after page 1 only hides the list. An empty page 1 means
                        // the whole watch list is empty, so relativeLayout is hidden as well.
                        if (pageNo != 1) {
                            TextView tv = (TextView) view.findViewById(R.id.tv_no_data_available);
                            tv.setVisibility(View.VISIBLE);
                            tv.setText("No items found on this page");
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            TextView tv = (TextView) view.findViewById(R.id.tv_no_data_available);
                            tv.setVisibility(View.VISIBLE);
                            tv.setText("No items are added to your watch list");
                            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
                            layout.setVisibility(View.GONE);
                        }
                    }
                    // Reached only when parsing finishes. Any exception leaves loaded false, so
                    // the next onStart tries again.
                    loaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
                } finally {
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            }
        });
        downloadJSONData.execute();
    }

    @Override
    public void onClick(View v) {
        // Next is blocked at the last page: with pageNo 3 and totalPage 3, no request is sent.
        // Previous stops at page 1. loaded is cleared in both cases, even when no request follows.
        switch (v.getId()) {
            case R.id.btn_nextPage:
                loaded = false;
                if (pageNo != totalPage) {
                    pageNo++;
                    loadData();
                }
                break;
            case R.id.btn_previousPage:
                loaded = false;
                if (pageNo > 1) {
                    pageNo--;
                    loadData();
                }
                break;
            case R.id.btn_go:
                searchWatchListInfo();
                break;

        }
    }

    // hide Keyboard
    private void hideKeyboard() {
        // Uses the page field's window token, so it closes the keyboard opened by showKeyboard.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(etPageNo.getWindowToken(), 0);
    }

    /**
     * Groups thousands and drops the fraction, rounding half to even, using the default locale's
     * symbols. With US symbols, 1234567.5 becomes "1,234,568".
     */
    public String convertPriceFormat(double price) {
        DecimalFormat format = new DecimalFormat("###,###,###");
        return format.format(price);
    }

    /**
     * Binds each WatchListItem to a card. It reads the fragment's watchList and credentials
     * directly, so it only works as an inner class of this fragment.
     */
    class WatchListAdapter extends RecyclerView.Adapter<WatchListAdapter.ObjectHolder> {

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_my_watchlist, parent, false);
            // adjust if APILevel is less than 21

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ((CardView) v).setCardElevation(0f);
                ((CardView) v).setMaxCardElevation(0f);
            }

            return new ObjectHolder(v);
        }

        @Override
        public void onBindViewHolder(final ObjectHolder holder, final int position) {

            // position is captured by the click listeners below. This is why removal notifies a
            // range change, so the later rows rebind with their new positions.
            final WatchListItem item = watchList.get(position);

            holder.tvLotNo.setText(item.getLotno());
            holder.tvAuctionCode.setText(item.getAuctionCode());
            holder.tvCatMat.setText(item.getCategory() + " - " + item.getMaterial());

            // The estimated price is expected as "low-high". For example, "5000-10000" becomes
            // "Rs. 5,000 - 10,000". An empty value leaves the text unchanged.
            if (!item.getEstimatedPrice().equals("")) {
                String[] temp = item.getEstimatedPrice().split("-");
                holder.tvEstimatedPrice.setText("Rs. " + convertPriceFormat(Double.parseDouble(temp[0])) + " - " + convertPriceFormat(Double.parseDouble(temp[1])));
            }
            // When both a current bid and a next bid are present, the two bid rows are shown and
            // the opening price is hidden. For example, "12000" and "12500" display as Rs. 12,000
            // and Rs. 12,500. Otherwise only the opening price row is shown.
            if (!item.getCurrentBid().equals("") && (item.getNextBid() != null && !item.getNextBid().equals(""))) {
                holder.trCurrentBid.setVisibility(View.VISIBLE);
                holder.trNextBid.setVisibility(View.VISIBLE);
                holder.trOpeningPrice.setVisibility(View.GONE);
                double currentBid = Double.parseDouble(item.getCurrentBid());
                double nextBid = Double.parseDouble(item.getNextBid());
                holder.tvCurrentBid.setText("Rs. " + convertPriceFormat(currentBid));
                holder.tvNextBid.setText("Rs. " + convertPriceFormat(nextBid));
            } else {
                holder.trCurrentBid.setVisibility(View.GONE);
                holder.trNextBid.setVisibility(View.GONE);
                holder.trOpeningPrice.setVisibility(View.VISIBLE);
                double openingPrice = Double.parseDouble(item.getOpeningPrice());
                holder.tvOpeningPrice.setText("Rs. " + convertPriceFormat(openingPrice));
            }

            // Switches between the card's progress bar and image as Picasso moves through its load
            // states. onPrepareLoad shows the spinner, and both outcomes hide it again.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.ivItemImage.setVisibility(View.VISIBLE);

                    holder.ivItemImage.setImageBitmap(bitmap);

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.ivItemImage.setVisibility(View.VISIBLE);
                    holder.ivItemImage.setImageResource(R.drawable.no_image);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.ivItemImage.setVisibility(View.GONE);
                }
            };
            // The image URL is the base URL, a slash, and the item's image path. A failed load
            // falls back to the no_image drawable through onBitmapFailed.
            Picasso.with(getActivity()).load(getString(R.string.baseURL) + "/" + item.getNormalImage())
                    .error(R.drawable.no_image)
                    .into(target);
            // keep a strong reference so the target is not garbage collected before loading ends
            holder.ivItemImage.setTag(target);



            // Opens the lot's detail screen. The type extra is "eauctionsearch" for e-auction lots
            // and "currentitemsearch" otherwise, and categoryId is always "0".
            holder.llViewLot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AuctionItemDetailActivity.class);
                    intent.putExtra("categoryId", "0");
                    intent.putExtra("auctionId", item.getAuctionId());
                    intent.putExtra("type", item.isEAuction ? "eauctionsearch" : "currentitemsearch");
                    intent.putExtra("txtLotNo", item.getLotno());
                    startActivity(intent);
                }
            });

            // Removal asks for confirmation first. Only the Ok button checks the connection and
            // sends the credentials together with the item's watchListId.
            holder.ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Are you sure you want to remove this lot from your watch list?");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (ConnectionDetector.checkConnection(getActivity())) {
                                HashMap<String, String> parameters = new HashMap<>();
                                parameters.put("txtUserName", username);
                                parameters.put("txtPassword", password);
                                parameters.put("bidderId", bidderid);
                                parameters.put("watchListId", String.valueOf(item.getWatchListId()));

                                // A separate dialog for each removal, so it never interferes with
                                // the shared page-load dialog. It is dismissed in the finally
                                // block below.
                                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setMessage("Removing...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                DownloadJSONData downloadJSONData = new DownloadJSONData(getString(R.string.baseURL) + getString(R.string.removeWatchListItemURL), parameters, new Callback() {
                                    @Override
                                    public void getJSONData(String response) {
                                        try {
                                            if (!isAdded())
                                                return;
                                            JSONObject jsonObject = new JSONObject(response);
                                            // Only a "msg" of "success" removes the row. For
                                            // example, removing position 1 of 4 rows leaves 3
                                            // rows, and the range notify starting at 1 makes the
                                            // later rows rebind with their shifted positions.
                                            if (jsonObject.getString("msg").equals("success")) {
                                                Toast.makeText(getActivity(), "Lot is successfully removed form your watch list", Toast.LENGTH_SHORT).show();
                                                watchList.remove(position);
                                                adapter.notifyItemRemoved(position);
                                                adapter.notifyItemRangeChanged(position, watchList.size());
                                            } else {
                                                Toast.makeText(getActivity(), "Lot can not be removed from your watch list..Try again!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), "Lot can not be removed from your watch list..Try again!!!", Toast.LENGTH_SHORT).show();
                                        } finally {
                                            progressDialog.dismiss();
                                        }
                                    }
                                });
                                downloadJSONData.execute();

                            } else {
                                NoInternetDialog noInternetDialog = new NoInternetDialog();
                                noInternetDialog.show(getActivity().getSupportFragmentManager(), "No Internet");
                            }


                        }
                    });
                    // Passing no listener means Cancel just closes the dialog.
                    builder.setNegativeButton("Cancel", null);

                    builder.create();
                    builder.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list live, so its size always matches the last clear, fill or
            // remove.
            return watchList.size();
        }


        /**
         * Looks up each card's child views once, so rebinding a recycled card does not search the
         * layout again.
         */
        class ObjectHolder extends RecyclerView.ViewHolder {
            TextView tvLotNo, tvAuctionCode, tvCatMat, tvEstimatedPrice, tvOpeningPrice, tvCurrentBid, tvNextBid;
            LinearLayout llViewLot;
            ImageView ivItemImage, ivRemove;
            TableRow trCurrentBid, trOpeningPrice, trNextBid;
            ProgressBar progressBar;
            public ObjectHolder(View itemView) {
                super(itemView);
                tvAuctionCode = (TextView) itemView.findViewById(R.id.tv_auction_code);
                tvLotNo = (TextView) itemView.findViewById(R.id.tv_lotno);
                tvCatMat = (TextView) itemView.findViewById(R.id.tv_category_material);
                tvEstimatedPrice = (TextView) itemView.findViewById(R.id.tv_estimated_price);
                tvOpeningPrice = (TextView) itemView.findViewById(R.id.tv_opening_price);
                tvCurrentBid = (TextView) itemView.findViewById(R.id.tv_current_bid);
                tvNextBid = (TextView) itemView.findViewById(R.id.tv_next_bid);
                llViewLot = (LinearLayout) itemView.findViewById(R.id.ll_view_lot);
                ivItemImage = (ImageView) itemView.findViewById(R.id.iv_item_image);
                trCurrentBid = (TableRow) itemView.findViewById(R.id.tr_current_bid);
                trOpeningPrice = (TableRow) itemView.findViewById(R.id.tr_opening_price);
                trNextBid = (TableRow) itemView.findViewById(R.id.tr_next_bid);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                ivRemove = (ImageView) itemView.findViewById(R.id.iv_remove);
            }
        }
    }

    /**
     * Holds one watch-list row. Prices are kept as the strings received and are parsed only when a
     * card is bound.
     */
    class WatchListItem {
        int watchListId;
        /**
         * estimatedPrice holds "low-high" text or an empty string, and currentBid and nextBid may
         * be empty when there is no bid yet.
         */
        String auctionId, auctionWiseItemId, auctionCode, category, material, lotno, estimatedPrice, openingPrice, currentBid, nextBid, normalImage;
        boolean isWithDrawn, isEAuction;

        /**
         * The parameter order matters at the single call site in loadData, because swapping any
         * two same-typed strings would go unnoticed by the compiler.
         */
        public WatchListItem(int watchListId, String auctionId, String auctionWiseItemId, String auctionCode, String category, String material, boolean isWithDrawn, String lotno, String estimatedPrice, String openingPrice, String currentBid, String nextBid, String normalImage, boolean isEAuction) {
            this.watchListId = watchListId;
            this.auctionId = auctionId;
            this.auctionWiseItemId = auctionWiseItemId;
            this.auctionCode = auctionCode;
            this.category = category;
            this.material = material;
            this.isWithDrawn = isWithDrawn;
            this.lotno = lotno;
            this.estimatedPrice = estimatedPrice;
            this.openingPrice = openingPrice;
            this.currentBid = currentBid;
            this.nextBid = nextBid;
            this.normalImage = normalImage;
            this.isEAuction = isEAuction;
        }

        public String getAuctionId() {
            return auctionId;
        }

        public void setAuctionId(String auctionId) {
            this.auctionId = auctionId;
        }

        public String getAuctionWiseItemId() {
            return auctionWiseItemId;
        }

        public void setAuctionWiseItemId(String auctionWiseItemId) {
            this.auctionWiseItemId = auctionWiseItemId;
        }

        public String getAuctionCode() {
            return auctionCode;
        }

        public void setAuctionCode(String auctionCode) {
            this.auctionCode = auctionCode;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getMaterial() {
            return material;
        }

        public void setMaterial(String material) {
            this.material = material;
        }

        public boolean isWithDrawn() {
            return isWithDrawn;
        }

        public void setWithDrawn(boolean withDrawn) {
            isWithDrawn = withDrawn;
        }

        public String getLotno() {
            return lotno;
        }

        public void setLotno(String lotno) {
            this.lotno = lotno;
        }

        public String getEstimatedPrice() {
            return estimatedPrice;
        }

        public void setEstimatedPrice(String estimatedPrice) {
            this.estimatedPrice = estimatedPrice;
        }

        public String getOpeningPrice() {
            return openingPrice;
        }

        public void setOpeningPrice(String openingPrice) {
            this.openingPrice = openingPrice;
        }

        public String getCurrentBid() {
            return currentBid;
        }

        public void setCurrentBid(String currentBid) {
            this.currentBid = currentBid;
        }

        public String getNextBid() {
            return nextBid;
        }

        public void setNextBid(String nextBid) {
            this.nextBid = nextBid;
        }

        public String getNormalImage() {
            return normalImage;
        }

        public void setNormalImage(String normalImage) {
            this.normalImage = normalImage;
        }

        /**
         * Sent as text to the removal request to identify the row on the server.
         */
        public int getWatchListId() {
            return watchListId;
        }

        public void setWatchListId(int watchListId) {
            this.watchListId = watchListId;
        }

        /**
         * Decides which search type the detail screen is opened with. onBindViewHolder reads the
         * field directly rather than through this getter.
         */
        public boolean isEAuction() {
            return isEAuction;
        }

        public void setEAuction(boolean EAuction) {
            isEAuction = EAuction;
        }
    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which searchWatchListInfo
     * does through hideKeyboard.
     */
    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Checks the typed page against 1..totalPage. With totalPage 5, typing 3 loads page 3, while 7
     * or an empty field shows a toast and restores the current page. Before the first response
     * totalPage is 0, so every entry is rejected. In every case, focus and the keyboard are
     * released at the end.
     */
    private void searchWatchListInfo() {
        loaded = false;
        if (!etPageNo.getText().toString().equals("")) {
            int pageNoResult = Integer.parseInt(etPageNo.getText().toString());
            if (pageNoResult <= totalPage && pageNoResult >= 1) {
                pageNo = pageNoResult;
                loadData();
            } else {
                Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
                etPageNo.setText(String.valueOf(pageNo));
            }
        } else {
            Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
            etPageNo.setText(String.valueOf(pageNo));
        }
        // Moving focus to the placeholder means the field's focus listener clears it again on the
        // next tap, ready for a new number.
        blankfocus.requestFocus();
        hideKeyboard();
    }

}
