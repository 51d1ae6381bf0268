// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The dispatch server's calls: login, the day's jobs, one job, status, notes, images, barcodes,
 * the map and list of jobs, support, feedback and password. Each works on the Store, under its
 * lock (held by the caller).
 */
class DispatchApi {
    static final List<String> STATUSES_SET_BY_APP = Arrays.asList("completed", "skipped", "assigned");

    private final Store store;

    DispatchApi(Store store) {
        this.store = store;
    }

    // ---- login ----

    /**
     * operation=login, username, password, ... Right password: a fresh authcode for the user and,
     * for a Pridatra user, the driver and carrier as pridatraResult.
     */
    Reply login(Request req) {
        UserRecord user = store.userByName(req.get("username"));
        if (user == null || !user.password.equals(req.get("password"))) {
            JsonObject failed = new JsonObject();
            failed.addProperty("status", false);
            failed.addProperty("message", "Invalid username or password");
            return Reply.json(failed);
        }
        user.authcode = UUID.randomUUID().toString().replace("-", "");
        user.lastlogin = Instant.now().toString();
        user.mobileidentifier = req.get("mobileidentifier");
        store.save(Store.USERS);

        JsonObject data = new JsonObject();
        data.addProperty("authcode", user.authcode);
        DriverRecord driver = user.isPridatra() ? store.driver(user.driverid) : null;
        if (driver != null) {
            data.addProperty("pridatraStatus", "true");
            data.addProperty("pridatraResult", pridatraResult(user, driver));
        } else {
            data.addProperty("pridatraStatus", "false");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        reply.addProperty("dispatchserveruserid", user.serveruserid);
        reply.add("data", data);
        return Reply.json(reply);
    }

    private String pridatraResult(UserRecord user, DriverRecord driver) {
        CarrierRecord carrier = store.carrier(driver.carrierid);
        if (carrier == null)
            carrier = new CarrierRecord();
        KeyValues kv = new KeyValues();
        kv.put("operation", "login");
        kv.put("result", "success");
        kv.put("serveruserid", driver.id);
        kv.put("servercarrierid", driver.carrierid);
        kv.put("username", user.username);
        kv.put("firstname", driver.firstname);
        kv.put("lastname", driver.lastname);
        kv.put("drivewyzedriverid", driver.drivewyzedriverid);
        kv.put("testcarrier", carrier.testcarrier);
        kv.put("weburl", carrier.weburl);
        kv.put("status", driver.status);
        kv.put("usdotno", carrier.usdotno);
        kv.put("carrieraddress", carrier.address);
        kv.put("carriercity", carrier.city);
        kv.put("carrierstate", carrier.state);
        kv.put("carrierzip", carrier.zip);
        kv.put("authcode", user.authcode);
        kv.put("drivewyzecarrierid", carrier.drivewyzecarrierid);
        kv.put("contactperson", carrier.contact);
        kv.put("carriername", carrier.name);
        kv.put("email", driver.email);
        return kv.toString();
    }

    // ---- authentication of later calls ----

    /** The user named by serveruserid when the authcode is theirs, else null. */
    private UserRecord authorised(Request req) {
        UserRecord user = store.userById(req.getInt("serveruserid", -1));
        if (user == null || user.authcode.isEmpty() || !user.authcode.equals(req.get("authcode")))
            return null;
        return user;
    }

    /**
     * For the calls that send no authcode (upload, barcode): the user named by serveruserid, and
     * the authcode is checked only if one is sent.
     */
    private UserRecord known(Request req) {
        if (req.has("authcode"))
            return authorised(req);
        return store.userById(req.getInt("serveruserid", -1));
    }

    private static Reply failure(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", false);
        reply.addProperty("message", message);
        return Reply.json(reply);
    }

    private static Reply success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        return Reply.json(reply);
    }

    // ---- jobs ----

    /** The user's jobs on the given dates (inclusive), ordered by date, sort order, then id. */
    private List<JobRecord> jobsBetween(UserRecord user, LocalDate today, LocalDate from, LocalDate to) {
        List<JobRecord> list = new ArrayList<>();
        for (JobRecord job : store.jobsOf(user.serveruserid)) {
            LocalDate date = UserTime.dateOf(job, today);
            if (!date.isBefore(from) && !date.isAfter(to))
                list.add(job);
        }
        list.sort(Comparator.comparingInt((JobRecord job) -> job.day)
                .thenComparingInt(job -> job.sort_order)
                .thenComparingInt(job -> job.id));
        return list;
    }

    /** currentjoburl: today's summary and the current job (first not completed or skipped). */
    Reply currentJob(Request req) {
        UserRecord user = authorised(req);
        if (user == null)
            return failure("Invalid authcode");
        LocalDate today = UserTime.today(req.get("timezone"));
        List<JobRecord> jobs = jobsBetween(user, today, today, today);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        reply.addProperty("no_of_jobs", jobs.size());
        if (jobs.isEmpty())
            return Reply.json(reply);

        int completed = 0;
        int inProgress = 0;
        JobRecord current = null;
        List<String> ids = new ArrayList<>();
        for (JobRecord job : jobs) {
            ids.add(String.valueOf(job.id));
            if (job.status.equals("completed"))
                completed++;
            else if (job.status.equals("work in progress"))
                inProgress++;
            if (current == null && !job.status.equals("completed") && !job.status.equals("skipped"))
                current = job;
        }
        if (current == null)
            current = jobs.get(jobs.size() - 1);
        int completedPercentage = (int) Math.round(completed * 100.0 / jobs.size());
        int inProgressPercentage = (int) Math.round(inProgress * 100.0 / jobs.size());
        int pendingPercentage = 0;
        if (completed + inProgress < jobs.size())
            pendingPercentage = Math.max(0, 100 - completedPercentage - inProgressPercentage);
        reply.addProperty("completed_percentage", completedPercentage);
        reply.addProperty("work_in_progress_percentage", inProgressPercentage);
        reply.addProperty("pending_percentage", pendingPercentage);
        reply.addProperty("job_ids", String.join("|", ids));

        LocalDate date = UserTime.dateOf(current, today);
        reply.addProperty("current_job_id", current.id);
        reply.addProperty("current_job_order_id", current.order_id);
        reply.addProperty("current_job_dispatch_client_id", current.client.id);
        reply.addProperty("current_job_dispatch_client_name", current.client.name);
        reply.addProperty("current_job_title", current.title);
        reply.addProperty("current_job_description", current.description);
        reply.addProperty("current_job_lat", current.lat);
        reply.addProperty("current_job_lng", current.lng);
        reply.addProperty("current_job_address", current.address);
        reply.addProperty("current_job_status", current.status);
        reply.addProperty("current_job_start", UserTime.at(date, current.start));
        reply.addProperty("current_job_end", UserTime.at(date, current.end));
        reply.addProperty("current_job_notes_admin", current.notes_admin);
        reply.addProperty("current_job_notes_for_technician", current.notes_for_technician);
        reply.addProperty("current_job_is_reached", current.is_reached);
        reply.addProperty("current_job_dispatch_client_email", current.client.email);
        reply.addProperty("current_job_dispatch_client_phone", current.client.phone);
        return Reply.json(reply);
    }

    /** jobByIdurl: that job of that user as a one-element array; [] for an unknown id. */
    Reply jobById(Request req) {
        UserRecord user = authorised(req);
        if (user == null)
            return failure("Invalid authcode");
        JsonArray reply = new JsonArray();
        JobRecord job = store.job(user.serveruserid, req.getInt("jobid", -1));
        if (job == null)
            return Reply.json(reply);
        LocalDate date = UserTime.dateOf(job, UserTime.today(req.get("timezone")));
        JsonObject item = new JsonObject();
        item.addProperty("job_id", job.id);
        item.addProperty("order_id", job.order_id);
        item.addProperty("dispatch_client_id", job.client.id);
        item.addProperty("dispatch_client_name", job.client.name);
        item.addProperty("title", job.title);
        item.addProperty("description", job.description);
        item.addProperty("job_lat", job.lat);
        item.addProperty("job_lng", job.lng);
        item.addProperty("job_address", job.address);
        item.addProperty("job_status", job.status);
        item.addProperty("job_start", UserTime.at(date, job.start));
        item.addProperty("job_end", UserTime.at(date, job.end));
        item.addProperty("job_notes_admin", job.notes_admin);
        item.addProperty("notes_for_technician", job.notes_for_technician);
        item.addProperty("current_job_is_reached", job.is_reached);
        item.addProperty("dispatch_client_email", job.client.email);
        item.addProperty("dispatch_client_phone", job.client.phone);
        List<String> images = new ArrayList<>();
        for (JobRecord.ImageRecord image : job.images) {
            images.add(image.id + "," + image.displayName + "," + image.realName);
        }
        item.addProperty("job_imagedetails", String.join("|", images));
        item.addProperty("barcode", String.join(",", job.barcodes));
        reply.add(item);
        return Reply.json(reply);
    }

    /** updateJobStatus: jobstatus must be completed, skipped or assigned. */
    Reply updateJobStatus(Request req) {
        UserRecord user = authorised(req);
        if (user == null)
            return failure("Invalid authcode");
        JobRecord job = store.job(user.serveruserid, req.getInt("jobid", -1));
        if (job == null)
            return failure("Job not found");
        String status = req.get("jobstatus").trim();
        if (!STATUSES_SET_BY_APP.contains(status))
            return failure("Invalid job status");
        job.status = status;
        store.save(Store.JOBS);
        return success();
    }

    /** addnotesURL: drivernotes replaces the job's notes_for_technician. */
    Reply addNotes(Request req) {
        UserRecord user = authorised(req);
        if (user == null)
            return failure("Invalid authcode");
        JobRecord job = store.job(user.serveruserid, req.getInt("jobid", -1));
        if (job == null)
            return failure("Job not found");
        job.notes_for_technician = req.get("drivernotes");
        store.save(Store.JOBS);
        return success();
    }

    /** The items of the map's list and of the job list, all keys every time. */
    private JsonArray jobList(List<JobRecord> jobs, LocalDate today) {
        JsonArray reply = new JsonArray();
        for (JobRecord job : jobs) {
            LocalDate date = UserTime.dateOf(job, today);
            JsonObject item = new JsonObject();
            item.addProperty("id", job.id);
            item.addProperty("order_id", job.order_id);
            item.addProperty("dispatch_client_id", job.client.id);
            item.addProperty("job_title", job.title);
            item.addProperty("description", job.description);
            item.addProperty("lat", job.lat);
            item.addProperty("lng", job.lng);
            item.addProperty("address", job.address);
            item.addProperty("status", job.status);
            item.addProperty("start", UserTime.at(date, job.start));
            item.addProperty("end", UserTime.at(date, job.end));
            item.addProperty("notes_admin", job.notes_admin);
            item.addProperty("notes_for_technician", job.notes_for_technician);
            item.addProperty("sort_order", job.sort_order);
            item.addProperty("title", job.title);
            item.addProperty("is_reached", job.is_reached);
            item.addProperty("job_address", job.address);
            item.addProperty("imei", job.imei);
            item.addProperty("client_name", job.client.name);
            item.addProperty("client_email", job.client.email);
            item.addProperty("client_phone", job.client.phone);
            reply.add(item);
        }
        return reply;
    }

    /** getJobsForMapurl: today's jobs in sort order. */
    Reply jobsForMap(Request req) {
        UserRecord user = authorised(req);
        if (user == null)
            return failure("Invalid authcode");
        LocalDate today = UserTime.today(req.get("timezone"));
        return Reply.json(jobList(jobsBetween(user, today, today, today), today));
    }

    /**
     * getJobListurl: the jobs from startdate to enddate ("yyyy-MM-dd", inclusive, in the user's
     * zone), by date then sort order. A missing startdate means today, a missing enddate the
     * startdate.
     */
    Reply jobList(Request req) {
        UserRecord user = authorised(req);
        if (user == null)
            return failure("Invalid authcode");
        LocalDate today = UserTime.today(req.get("timezone"));
        LocalDate from;
        LocalDate to;
        try {
            String start = req.get("startdate").trim();
            String end = req.get("enddate").trim();
            from = start.isEmpty() ? today : LocalDate.parse(start, UserTime.DATE);
            to = end.isEmpty() ? from : LocalDate.parse(end, UserTime.DATE);
        } catch (DateTimeParseException e) {
            return failure("Invalid date, expected yyyy-MM-dd");
        }
        return Reply.json(jobList(jobsBetween(user, today, from, to), today));
    }

    // ---- images and barcodes ----

    /** uploadImageurl: filecontent is "data:img/<ext>;base64,<base64 with newlines>". */
    Reply uploadImage(Request req) {
        UserRecord user = known(req);
        if (user == null)
            return Reply.text("Image upload failed: unknown user or invalid authcode");
        JobRecord job = store.job(user.serveruserid, req.getInt("jobid", -1));
        if (job == null)
            return Reply.text("Image upload failed: job not found");
        DataUrl content = DataUrl.parse(req.get("filecontent"));
        if (content == null || content.bytes.length == 0)
            return Reply.text("Image upload failed: filecontent is not a base64 data URL");

        String displayName = req.get("filename").trim().replaceAll("[,|]", "_");
        String ext = content.extension;
        if (ext.isEmpty())
            ext = extensionOf(displayName);
        if (ext.isEmpty())
            ext = "jpg";
        int id = store.nextImageId();
        String realName = "img" + id + "_" + System.currentTimeMillis() + "." + ext;
        if (displayName.isEmpty())
            displayName = realName;
        try {
            Store.writeAtomically(imageFile(user.serveruserid, job.id, realName), content.bytes);
        } catch (IOException e) {
            return Reply.text("Image upload failed: " + e.getMessage());
        }
        JobRecord.ImageRecord image = new JobRecord.ImageRecord();
        image.id = id;
        image.displayName = displayName;
        image.realName = realName;
        image.uploaded = Instant.now().toString();
        job.images.add(image);
        store.save(Store.JOBS);
        return Reply.text("Image uploaded to job successfully");
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1)
            return "";
        return DataUrl.cleanExtension(name.substring(dot + 1));
    }

    Path imageFile(int serveruserid, int jobid, String realName) {
        return store.dir.resolve("images").resolve(String.valueOf(serveruserid))
                .resolve(String.valueOf(jobid)).resolve(realName);
    }

    private static JobRecord.ImageRecord findImage(JobRecord job, String realName, String imageId) {
        for (JobRecord.ImageRecord image : job.images) {
            boolean nameMatches = realName.isEmpty() || image.realName.equals(realName);
            boolean idMatches = imageId.isEmpty() || String.valueOf(image.id).equals(imageId);
            if (nameMatches && idMatches && !(realName.isEmpty() && imageId.isEmpty()))
                return image;
        }
        return null;
    }

    /** delete_jobImage: removes the image named by realfilename and jobimageid. */
    Reply deleteImage(Request req) {
        UserRecord user = authorised(req);
        if (user == null)
            return failure("Invalid authcode");
        JobRecord job = store.job(user.serveruserid, req.getInt("jobid", -1));
        if (job == null)
            return failure("Job not found");
        JobRecord.ImageRecord image = findImage(job, req.get("realfilename").trim(), req.get("jobimageid").trim());
        if (image == null)
            return failure("Image not found");
        job.images.remove(image);
        store.save(Store.JOBS);
        try {
            Files.deleteIfExists(imageFile(user.serveruserid, job.id, image.realName));
        } catch (IOException e) {
            // The image is no longer listed; a file left behind is harmless.
        }
        return success();
    }

    /** FetchImageurl: the absolute URL of the stored image, as plain text. */
    Reply fetchImage(Request req, String baseUrl) {
        UserRecord user = authorised(req);
        if (user == null)
            return failure("Invalid authcode");
        JobRecord job = store.job(user.serveruserid, req.getInt("jobid", -1));
        if (job == null)
            return failure("Job not found");
        JobRecord.ImageRecord image = findImage(job, req.get("realfilename").trim(), "");
        if (image == null)
            return failure("Image not found");
        return Reply.text(baseUrl + "images/" + user.serveruserid + "/" + job.id + "/" + image.realName);
    }

    /** GET /images/<serveruserid>/<jobid>/<realName>: the bytes of a listed image. */
    Reply imageBytes(String path) {
        String[] parts = path.split("/");
        // "", "images", user, job, name
        if (parts.length != 5)
            return Reply.notFound(path);
        int serveruserid;
        int jobid;
        try {
            serveruserid = Integer.parseInt(parts[2]);
            jobid = Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            return Reply.notFound(path);
        }
        JobRecord job = store.job(serveruserid, jobid);
        JobRecord.ImageRecord image = job == null ? null : findImage(job, parts[4], "");
        if (image == null)
            return Reply.notFound(path);
        try {
            byte[] bytes = Files.readAllBytes(imageFile(serveruserid, jobid, image.realName));
            return Reply.bytes(bytes, DataUrl.contentType(extensionOf(image.realName)));
        } catch (IOException e) {
            return Reply.notFound(path);
        }
    }

    /** saveBarcodeurl: appends the barcode to the job's list. */
    Reply saveBarcode(Request req) {
        UserRecord user = known(req);
        if (user == null)
            return Reply.text("Barcode update failed: unknown user or invalid authcode");
        JobRecord job = store.job(user.serveruserid, req.getInt("jobid", -1));
        if (job == null)
            return Reply.text("Barcode update failed: job not found");
        String barcode = req.get("barcode").trim();
        if (barcode.isEmpty())
            return Reply.text("Barcode update failed: empty barcode");
        job.barcodes.add(barcode);
        store.save(Store.JOBS);
        return Reply.text("Barcode updated to job successfully");
    }

    // ---- support, feedback, password ----

    /** supportURL: keeps from, subject and message. */
    Reply support(Request req) {
        UserRecord user = authorised(req);
        if (user == null)
            return failure("Invalid authcode");
        if (req.get("from").trim().isEmpty() || req.get("subject").trim().isEmpty() || req.get("message").trim().isEmpty())
            return failure("from, subject and message are required");
        SupportMessage message = new SupportMessage();
        message.serveruserid = user.serveruserid;
        message.from = req.get("from");
        message.subject = req.get("subject");
        message.message = req.get("message");
        message.time = Instant.now().toString();
        store.messages.add(message);
        store.save(Store.MESSAGES);
        return success();
    }

    /** reviewURL: keeps the stars and the review. */
    Reply review(Request req) {
        UserRecord user = authorised(req);
        if (user == null)
            return failure("Invalid authcode");
        double stars;
        try {
            stars = Double.parseDouble(req.get("noofstars").trim());
        } catch (NumberFormatException e) {
            return failure("noofstars must be a number");
        }
        if (stars <= 0 || stars > 5)
            return failure("noofstars must be above 0 and at most 5");
        ReviewRecord review = new ReviewRecord();
        review.serveruserid = user.serveruserid;
        review.noofstars = req.get("noofstars").trim();
        review.review = req.get("review");
        review.time = Instant.now().toString();
        store.reviews.add(review);
        store.save(Store.REVIEWS);
        return success();
    }

    /** change_password_url: the new password must differ from the current one; the old must match it. */
    Reply changePassword(Request req) {
        UserRecord user = authorised(req);
        if (user == null)
            return Reply.text("Password update failed: invalid authcode");
        String oldPassword = req.get("oldpassword");
        String newPassword = req.get("newpassword");
        if (newPassword.equals(user.password))
            return Reply.text("New password can't be same as old");
        if (!user.password.equals(oldPassword))
            return Reply.text("Password update failed: old password is incorrect");
        if (newPassword.trim().isEmpty())
            return Reply.text("Password update failed: new password is empty");
        user.password = newPassword;
        store.save(Store.USERS);
        return Reply.text("Password updated successfully");
    }
}
