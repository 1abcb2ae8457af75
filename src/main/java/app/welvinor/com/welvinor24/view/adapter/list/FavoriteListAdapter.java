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
import app.welvinor.com.welvinor24.net.model.IProfileInfo;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.StatusDTO;
import app.welvinor.com.welvinor24.view.activity.ExecuterInfoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per favourite profile with phone, name, status label and service types; tapping opens
 * ExecuterInfoActivity flagged as coming from favourites.
 */
public class FavoriteListAdapter extends BaseAdapter {
    List<Profile> list = new ArrayList<>();
    Context context;

    public FavoriteListAdapter(Context context, List<Profile> list) {
        this.list = list;
        this.context = context;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // gets a new view
            convertView = inflater.inflate(R.layout.item_favorite, parent, false);
        }
        final Profile pr = list.get(position);
        String number = pr.getPhoneNumber();
        String name = pr.getName();
        TextView txt_number = convertView.findViewById(R.id.txt_number);
        final TextView txt_service = convertView.findViewById(R.id.txt_service);
        TextView txt_name = convertView.findViewById(R.id.txt_name);
        TextView text_status = convertView.findViewById(R.id.textView61);
        // getStatus() must not be null. A status type other than these four leaves text_status as
        // it was, which on a recycled row is the previous profile's label.
        if(pr.getStatus().getType().equals(StatusDTO.Type.OFFLINE)){
            text_status.setText("НЕ В СЕТИ");

        }else if(pr.getStatus().getType().equals(StatusDTO.Type.FREE)){
            text_status.setText("СВОБОДЕН");

        }else if(pr.getStatus().getType().equals(StatusDTO.Type.BUSY)){
            text_status.setText("ЗАНЯТ");

        }else if(pr.getStatus().getType().equals(StatusDTO.Type.ASSOCIATED)){
            text_status.setText("ПОПУТНЫЙ ГРУЗ");

        }
        // May finish later, after the service categories load, so the service text can appear
        // after the row is shown. The tag tells the load which profile the row shows by then.
        txt_service.setTag(pr);
        update(pr, txt_service);
        txt_number.setText(number);
        txt_name.setText(name);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,ExecuterInfoActivity.class);
                Bundle extras = new Bundle();
                // ExecuterInfoActivity reads the profile under the same key.
                extras.putSerializable(Constant.Profile, pr);
                // Tells ExecuterInfoActivity that it was opened from the favourites list.
                extras.putBoolean(Constant.FromFavorite, true);
                intent.putExtras(extras);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    // shows the profile's service types, loading them first if needed
    void update(final Profile pr, final TextView txt_service) {
        // After loading, update runs again and takes the else branch once getServices() is no
        // longer null, unless the recycled view now shows another profile.
        if (pr.getServices() == null) {
            pr.loadCat(context, new IProfileInfo.OnCatLoad() {
                @Override
                public void onCatLoad() {
                    if (txt_service.getTag() == pr) update(pr, txt_service);
                }
            });
        } else {

            String sers = pr.getInstServiceType();
            txt_service.setText(sers);
        }
    }
}
