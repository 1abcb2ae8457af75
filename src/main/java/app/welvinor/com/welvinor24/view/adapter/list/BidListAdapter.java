/*
 * Feeds a list view with one row per order, each row showing the names of the order's service
 * types in upper case, one per line. The names are looked up in a catalog of services indexed by
 * the order's category. Tapping a row opens BidActivity with the whole order passed in the intent.
 * getItem and getItemId return null and 0 for every position, so callers can only reach orders
 * through the list given to the constructor.
 */
package app.welvinor.com.welvinor24.view.adapter.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.welvinor.com.welvinor24.Constant;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.model.OrderDTO;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.view.activity.BidActivity;

import java.util.ArrayList;
import java.util.List;

public class BidListAdapter extends BaseAdapter {
    List<OrderDTO> list = new ArrayList<>();
    Context context;
    private final List<Service> services;

    public BidListAdapter(Context context, List<OrderDTO> list, List<Service> services) {
        this.list = list;
        this.context = context;
        this.services = services;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // gets a new view
            convertView = inflater.inflate(R.layout.item_bid, parent, false);
        }
        TextView txt_service = convertView.findViewById(R.id.txt_service);
        final OrderDTO order = list.get(position);
        // The catalog is read by position, not by id: category 1 maps to services.get(0), category
        // 3 to services.get(2). So the services list must be ordered by category starting at 1,
        // and a category of 0 or beyond its size throws IndexOutOfBoundsException.
        Service service = services.get(order.getServiceCategory().intValue() - 1);
        List<Service.Value> listServices = service.getServiceTypes();
        List<Long> orderServiceTypes = order.getServiceType();
        StringBuilder servicesString = new StringBuilder();
        // With no service types on the order, the row's text is empty.
        if (orderServiceTypes != null) {
            // Lines follow the order's own type list, not the catalog's order. For example, types
            // [5, 2] naming "wash" and "dry" give "WASH\nDRY\n", with a newline after the last
            // name too. Type ids with no match in the catalog add nothing.
            for (Long typeId : orderServiceTypes) {
                for (Service.Value serviceValue : listServices) {
                    if (serviceValue.getId() == typeId) {
                        servicesString.append(serviceValue.getName().toUpperCase());
                        servicesString.append("\n");
                    }
                }
            }
        }
        txt_service.setText(servicesString.toString());

        // The listener is set again on every call, so a recycled row opens the order it now shows,
        // not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                // The order goes into the Bundle by serialization, so BidActivity gets a copy, and
                // changes it makes are not seen in this adapter's list.
                extras.putSerializable(Constant.Order, order);
                Intent intent = new Intent(context, BidActivity.class);
                intent.putExtras(extras);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
