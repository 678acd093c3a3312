package com.dalmeria.inevent.service;

import com.dalmeria.inevent.content.LinkItem;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Loads the company's links for bus events. The database events are handled by MoreFragment
 * itself; only their classes live here.
 */
public class LinkService {

    private EventBus bus;
    private Calls calls;

    public static class LinkListEvent {
        public final int companyID;

        public LinkListEvent(int companyID) {
            this.companyID = companyID;
        }
    }

    /**
     * Always carries a response; a null body makes the screen fall back to the stored links.
     */
    public static class LinkListResultEvent {
        public final Response<List<LinkItem>> response;

        public LinkListResultEvent(Response<List<LinkItem>> response) {
            this.response = response;
        }
    }

    public static class LinkListSaveBDEvent {
        public final List<LinkItem> linkItems;

        public LinkListSaveBDEvent(List<LinkItem> linkItems) {
            this.linkItems = linkItems;
        }
    }

    public static class LinkListLoadFromBDEvent {
        public LinkListLoadFromBDEvent() {
        }
    }

    public static class LinkListFromBDEvent {
        public final List<LinkItem> linkItems;

        public LinkListFromBDEvent(List<LinkItem> linkItems) {
            this.linkItems = linkItems;
        }
    }

    public interface Calls {

        @GET("?action=company.link.find")
        Call<List<LinkItem>> findLinks(@Query("companyID") int companyID);
    }

    public LinkService(EventBus bus) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit().create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListEvent(LinkListEvent ev) {
        calls.findLinks(ev.companyID).enqueue(new Callback<List<LinkItem>>() {
            @Override
            public void onResponse(Call<List<LinkItem>> call, Response<List<LinkItem>> response) {
                bus.post(new LinkListResultEvent(response));
            }

            @Override
            public void onFailure(Call<List<LinkItem>> call, Throwable t) {
                // The screen has no error event: a failure is handed on as a response without a
                // body, so the stored links are shown.
                bus.post(new LinkListResultEvent(Response.<List<LinkItem>>error(503, ResponseBody.create(null, ""))));
            }
        });
    }
}
