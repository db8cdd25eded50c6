/*
 * Customer-facing bill on a second display: shop name, thanks line, current date and time, total
 * price, total item count and a scrolling list of ordered items. importData must be called before
 * the view is created, because onCreate reads dataPrint and listItems. Later orders go through
 * changeData, which refills the same list object the adapter holds and rewrites the totals. A down
 * indicator appears for long lists and hides on the first scroll.
 */
package vn.valbetia.shopadmin.task.dual_screen.display;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import vn.valbetia.shopadmin.R;
import vn.valbetia.shopadmin.data.CommonFunction;
import vn.valbetia.shopadmin.data.DataItemModel;
import vn.valbetia.shopadmin.data.DataPrintModel;
import vn.valbetia.shopadmin.task.dual_screen.AdapterProductPayment;
import vn.valbetia.shopadmin.task.dual_screen.utils.BasePresentation;

public class PaymentDisplay extends BasePresentation {
    @BindView(R.id.tv_payment_display_name_shop)
    TextView tvNameShop;
    @BindView(R.id.tv_payment_display_shop_thank)
    TextView tvThanks;
    @BindView(R.id.tv_payment_display_date)
    TextView tvDateTime;
    @BindView(R.id.imv_payment_display_logo)
    ImageView imvLogoShop;
    @BindView(R.id.tv_payment_display_total_price)
    TextView tvTotalPrice;
    @BindView(R.id.tv_total_product)
    TextView tvTotalProduct;
    @BindView(R.id.tv_payment_displayt_label_total)
    TextView tvLabelTotal;
    @BindView(R.id.tv_payment_display_label_total_price)
    TextView tvLabelTotalPrice;
    @BindView(R.id.imv_payment_display_down)
    ImageView imvDown;
    @BindView(R.id.rv_payment_display_list)
    RecyclerView rvListItem;
    @BindView(R.id.iv_layout_payment_display_qr_code)
    ImageView ivQrcode;
    @BindView(R.id.iv_layout_payment_display_background)
    ImageView backgroundBill;
    /**
     * listItems is parsed from the order's item JSON and shared with the adapter by reference.
     */
    DataPrintModel dataPrint;
    Context mContext;
    AdapterProductPayment adapterProductPayment;
    List<DataItemModel> listItems;
    private DecimalFormat priceFormat;
    public PaymentDisplay(Context outerContext, Display display) {
        super(outerContext, display);
        mContext=outerContext;
    }

    public void importData(DataPrintModel dataPrint){
        this.dataPrint = dataPrint;
        listItems = CommonFunction.INSTANCE.convertJsonToListDataItem(dataPrint.getListItems());
    }

    public void changeData(DataPrintModel dataPrint){
        this.dataPrint = dataPrint;
        // Clearing and refilling, instead of assigning a new list, keeps the adapter pointing at
        // this same list, so notifyDataSetChanged shows the new rows.
        listItems.clear();
        listItems.addAll(CommonFunction.INSTANCE.convertJsonToListDataItem(dataPrint.getListItems()));
        setData();
        coutNumberProduct();
        adapterProductPayment.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views are bound before any use, setControl creates priceFormat before
        // setData formats the total, and getAllOrderItems creates the adapter that changeData
        // later notifies.
        setContentView(R.layout.layout_payment_display);
        ButterKnife.bind(this);
        setControl();
        setLanguage();
        setData();
        getAllOrderItems();
        // View.setOnScrollChangeListener exists only from API 23, so on older devices the
        // indicator is never hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
          setEvent();
        }
    }

    private void setControl(){
        Picasso.get().load(R.drawable.bacground_bill).resize(300,550)
                .centerCrop().into(backgroundBill);
        priceFormat = CommonFunction.INSTANCE.getFormatCurrency("#,###đ");
    }

    public void setEvent(){
        rvListItem.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Any scroll hides the indicator, and nothing in this class shows it again until
                // the view is created anew.
                imvDown.setVisibility(View.GONE);
            }
        });
    }



    private void getAllOrderItems(){
        adapterProductPayment=new AdapterProductPayment(mContext,listItems);

        LinearLayoutManager manager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        rvListItem.setLayoutManager(manager);
        rvListItem.setAdapter(adapterProductPayment);
        // The count is written here only for a non-empty list; more than six items also shows the
        // down indicator.
        if(listItems.size()>0){
            coutNumberProduct();
            if(listItems.size()>6){
                imvDown.setVisibility(View.VISIBLE);
            }
        }
    }

    public void coutNumberProduct(){
        float totalProduct=0;
        // Quantities are summed as floats and rounded once, e.g. 1.5 + 2.5 + 1 gives 5, whereas
        // rounding each item first would give 2 + 3 + 1 = 6.
        for(int i=0;i<listItems.size();i++){
            totalProduct+=listItems.get(i).getItemQuantity();
        }
        tvTotalProduct.setText(""+Math.round(totalProduct));
    }

    public void setLanguage(){
        tvLabelTotal.setText("Tổng món: ");
        tvLabelTotalPrice.setText("Tổng tiền: ");
    }

    public void setData(){
        // A null or empty shop name falls back to a fixed default name.
        if(!TextUtils.isEmpty(dataPrint.getShopName()))
            tvNameShop.setText(dataPrint.getShopName());
        else tvNameShop.setText("Posapp");
        tvThanks.setText("Cảm ơn và hẹn gặp lại quý khách!");
        // The time shown is when setData runs, at view creation or on changeData, not a time taken
        // from the order.
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        tvDateTime.setText(simpleDateFormat.format(date));
        tvTotalPrice.setText(priceFormat.format(dataPrint.getTotalPay()));

    }



    @Override
    public void onSelect(boolean selected) {

    }
}
