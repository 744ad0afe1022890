/* The report page: reads the variables info (track figures, settings, input) and data (the fixes)
 * that the report file sets, draws them and calls the app's LorroRenReport object. */
var SPEED = {km_h: [3.6, "km/h"], m_s: [1, "m/s"], mil_h: [2.2369363, "mph"], knots: [1.9438445, "kn"], feet_s: [3.2808399, "ft/s"]};
var DIST = {km: [0.001, "km"], m: [1, "m"], mi: [1 / 1609.344, "mi"], nmi: [1 / 1852, "NM"], ft: [1 / 0.3048, "ft"]};
var BEST = ["d100m", "d250m", "d500m", "d1852m", "t2s", "t10s", "t3600s", "n2pts", "a250m", "a500m"];
var ALPHA = ["a250m_avg", "a250m_avg_cw", "a250m_avg_acw", "a500m_avg", "a500m_avg_cw", "a500m_avg_acw"];
var GP3S = {t2s: ["time", 2], t10s: ["time", 10], t3600s: ["time", 3600], d100m: ["distance", 100],
  d500m: ["distance", 500], d1852m: ["distance", 1852], a500m: ["alpha", 500]};
var FORM = ["wind_speed", "wind_direction", "gusts_speed", "gusts_direction", "wind_uom", "wave_height",
  "wave_length", "wave_period", "wave_direction", "swell_height", "swell_length", "swell_period",
  "swell_direction", "equipment_text", "notes_text"];

function report() { return window.LorroRenReport; }
function settings() { return info.settings || {}; }
function speedUnit() { return SPEED[settings().gps_speed_units] || SPEED.km_h; }
function distUnit() { return DIST[settings().gps_distance_units] || DIST.km; }
function speed(ms) { var u = speedUnit(); return (Number(ms) * u[0]).toFixed(2) + " " + u[1]; }
function dist(m) { var u = distUnit(); return (Number(m) * u[0]).toFixed(3) + " " + u[1]; }
function two(n) { return (n < 10 ? "0" : "") + n; }
function hms(ms) { var s = Math.floor(Number(ms) / 1000);
  return Math.floor(s / 3600) + ":" + two(Math.floor(s / 60) % 60) + ":" + two(s % 60); }
function esc(s) { return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;"); }
function row(title, value) { return "<tr><td>" + esc(title) + "</td><td>" + esc(value) + "</td></tr>"; }
function folder() { return settings().gps_files_folder; }
function launched() { return String(settings().state_launched); }
function format() { return settings().gps_track_format; }

function bestOf(list, key) {
  var best = null;
  (list || []).forEach(function (s) { if (best === null || Number(s[key]) > Number(best[key])) best = s; });
  return best;
}

function showReport() {
  var r = report();
  if (r) r.setProgress(0);
  var t = info.info, st = t.stats, h = "";
  h += "<h1>" + esc(app.label) + ": " + esc(new Date(Number(t.started)).toLocaleString()) + "</h1>";
  h += "<table>" + row("Duration", hms(st.duration)) + row("Distance", dist(st.distance)) +
    row("Average speed", speed(st.avgSpeed)) + row("Average GPS speed", speed(st.avgGPSSpeed)) +
    row("Maximum speed", speed(st.maxSpeed)) + row("Maximum GPS speed", speed(st.maxGpsSpeed)) + "</table>";
  h += "<h2>Best runs</h2><table><tr><th></th><th>speed</th><th>GPS speed</th></tr>";
  BEST.forEach(function (k) {
    var c = bestOf(t[k], "avgSpeed"), g = bestOf(t["gps_" + k], "avgGPSSpeed");
    h += "<tr><td>" + k + "</td><td>" + (c ? speed(c.avgSpeed) : "-") + "</td><td>" +
      (g ? speed(g.avgGPSSpeed) : "-") + "</td></tr>";
  });
  ALPHA.forEach(function (k) {
    var c = t[k], g = t["gps_" + k];
    h += "<tr><td>" + k + "</td><td>" + (c && Number(c.sections) > 0 ? speed(c.avgSpeed) : "-") + "</td><td>" +
      (g && Number(g.sections) > 0 ? speed(g.avgSpeed) : "-") + "</td></tr>";
  });
  h += "</table>";
  var input = info.input;
  if (input) {
    h += "<h2>Conditions</h2><table>";
    FORM.forEach(function (k) { if (input[k] !== undefined && input[k] !== "") h += row(k.replace("_", " "), input[k]); });
    h += "</table>";
  }
  h += "<div class=\"buttons\">" +
    "<button onclick=\"report().sendReportFile(folder(), launched())\">Share report</button>" +
    (r && r.hasTrackFile(folder(), launched(), format()) ?
      "<button onclick=\"report().sendTrackFile(folder(), launched(), format())\">Share track</button>" : "") +
    "<button onclick=\"report().sendZipFile61(folder(), launched(), format(), app.reportVersion)\">Share as zip</button>" +
    "<button onclick=\"report().sendScreenshot(launched())\">Screenshot</button>" +
    "<button onclick=\"showForm()\">Add conditions</button>" +
    "<button onclick=\"report().post2Speedsurfing(JSON.stringify(session()))\">Upload to GP3S</button></div>";
  h += formHtml();
  document.getElementById("report").innerHTML = h;
  if (r) r.setProgress(100);
}

function formHtml() {
  var h = "<div id=\"form\">", input = info.input || {};
  FORM.forEach(function (k) {
    var v = input[k] === undefined ? "" : esc(input[k]);
    if (k === "wind_uom") {
      h += "<label>wind unit</label><select id=\"wind_uom\">" + ["km_h", "m_s", "mil_h", "knots"].map(function (u) {
        return "<option value=\"" + u + "\"" + (input[k] === u ? " selected" : "") + ">" + SPEED[u][1] + "</option>";
      }).join("") + "</select><br>";
    } else if (/_text$/.test(k)) {
      h += "<label>" + k.replace("_text", "") + "</label><textarea id=\"" + k + "\">" + v + "</textarea><br>";
    } else {
      h += "<label>" + k.replace("_", " ") + "</label><input id=\"" + k + "\" value=\"" + v + "\"><br>";
    }
  });
  return h + "<button onclick=\"saveForm()\">Save</button></div>";
}

function showForm() { document.getElementById("form").style.display = "block"; }

function saveForm() {
  var input = {};
  FORM.forEach(function (k) { input[k] = document.getElementById(k).value; });
  var props = [];
  [["app", app], ["env", env]].forEach(function (p) {
    for (var k in p[1]) props.push({name: "@" + p[0] + "." + k, value: String(p[1][k])});
  });
  report().addUserInput(folder(), launched(), JSON.stringify(input), JSON.stringify(props));
}

function fixAt(time) {
  var best = data[0];
  data.forEach(function (d) { if (Math.abs(d.time - time) < Math.abs(best.time - time)) best = d; });
  var p = {lat: String(best.lat), lon: String(best.lon)};
  if (best.alt !== undefined) p.ele = String(best.alt);
  return p;
}

/** The session that GP3SUploadHelper turns into the upload's XML. */
function session() {
  var t = info.info, st = t.stats, items = [], first = data.length ? fixAt(data[0].time) : {lat: "0", lon: "0"};
  for (var k in GP3S) {
    (t["gps_" + k] || []).forEach(function (s, i) {
      var speedMs = s.avgGPSSpeed;
      items.push({type: GP3S[k][0], value: String(GP3S[k][1]), rank: String(i + 1), speed: String(Number(speedMs)),
        time: String(Number(s.duration) / 1000), length: String(Number(s.distance)), date: Number(s.started),
        initialPos: fixAt(Number(s.started)), finalPos: fixAt(Number(s.ended))});
    });
  }
  var tens = (t.gps_t10s || []).slice(0, 5), sum = 0;
  tens.forEach(function (s) { sum += Number(s.avgGPSSpeed); });
  return {software: {version: app.versionName}, date: Number(t.started), location: {lat: first.lat, lon: first.lon},
    totalLength: String(Number(st.distance)), averageSpeed: String(Number(st.avgGPSSpeed)),
    duration: String(Number(st.duration) / 1000), device: env.device, numberOfGps: "1", inclTracks: "1",
    firmware: "Android " + env.android, best5average: String(tens.length ? sum / tens.length : 0), resultItems: items};
}
