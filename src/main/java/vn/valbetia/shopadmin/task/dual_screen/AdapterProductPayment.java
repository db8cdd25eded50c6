/*
 * Feeds ordered items to a RecyclerView on the customer-facing payment screen, one row per
 * DataItemModel showing name, formatted price, rounded quantity and an optional note. The adapter
 * keeps the caller's list by reference rather than copying it. Callers that change that list must
 * notify the adapter themselves, as PaymentDisplay does after refilling it.
 */
package vn.valbetia.shopadmin.task.dual_screen;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.DecimalFormat;
import java.util.List;

import vn.valbetia.shopadmin.R;
import vn.valbetia.shopadmin.data.CommonFunction;
import vn.valbetia.shopadmin.data.DataItemModel;

public class AdapterProductPayment extends RecyclerView.Adapter<AdapterProductPayment.ProductPaymentViewHolder> {
    Context context;
    LayoutInflater inflater;
    List<DataItemModel> listOrderedItem;
    private DecimalFormat priceFormat;
    public AdapterProductPayment(Context context, List<DataItemModel> listOrderedItem){
        this.context=context;
        this.listOrderedItem=listOrderedItem;
        inflater= LayoutInflater.from(context);
        // Built once per adapter and reused for every row's price.
        priceFormat = CommonFunction.INSTANCE.getFormatCurrency("#,###đ");
    }

    @NonNull
    @Override
    public ProductPaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout params from the row XML apply.
        View v=inflater.inflate(R.layout.item_odered_payment_display,parent,false);
        return new ProductPaymentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductPaymentViewHolder holder, int position) {
        DataItemModel itemModel=listOrderedItem.get(position);
        holder.tvNameProduct.setText(itemModel.getItemName());
        holder.tvPrice.setText(priceFormat.format(itemModel.getItemPrice()));
        // Quantity is rounded to the nearest whole number, e.g. 2.4 shows 2 and 2.5 shows 3; the
        // empty-string prefix turns the number into text.
        holder.tvAmount.setText("" + Math.round(itemModel.getItemQuantity()));
        // Rows are recycled, so an empty note must hide the view explicitly, or a note from an
        // earlier row bound to this holder would stay visible.
        if(!TextUtils.isEmpty(itemModel.getNote())){
            String note = itemModel.getNote();
            if(!TextUtils.isEmpty(note)){
                holder.tvNote.setVisibility(View.VISIBLE);
                holder.tvNote.setText(note);
            }
        }else{
            holder.tvNote.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listOrderedItem.size();
    }

    public class ProductPaymentViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.tv_item_orded_payment_display_amount)
        TextView tvAmount;
        @BindView(R.id.tv_payment_display_name_product)
        TextView tvNameProduct;
        @BindView(R.id.tv_payment_display_price)
        TextView tvPrice;
        @BindView(R.id.tv_item_payment_display_note)
        TextView tvNote;



        public ProductPaymentViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }
    }
}
