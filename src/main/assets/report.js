// The report pages' script (report.html, report_cn.html): the bridge calls and the save.
function callApp(func, param) {
    hello.loadJSForMTWithJson(JSON.stringify({ Function: func, Param: param }));
}

// Called by the app with a JSON text {"Function": ..., "Param": ...}.
function loadMTForJSWithJson(text) {
    var json = JSON.parse(text);
    if (json.Function == "loadRawImage") {
        document.getElementById("image").src = "data:image/jpeg;base64," + json.Param;
    }
}

// The form's lines and the image, drawn on white, as a JPEG data URL sent to the app.
function saveReport() {
    var width = 800, lineHeight = 30;
    var lines = [];
    var fields = document.querySelectorAll("[data-label]");
    for (var i = 0; i < fields.length; i++) {
        var parts = fields[i].value.split("\n");
        lines.push(fields[i].getAttribute("data-label") + ": " + parts[0]);
        for (var j = 1; j < parts.length; j++) {
            lines.push("    " + parts[j]);
        }
    }
    var image = document.getElementById("image");
    var imageHeight = image.naturalWidth ? Math.round(image.naturalHeight * (width - 40) / image.naturalWidth) : 0;
    var canvas = document.createElement("canvas");
    canvas.width = width;
    canvas.height = 80 + imageHeight + lines.length * lineHeight + 40;
    var g = canvas.getContext("2d");
    g.fillStyle = "#ffffff";
    g.fillRect(0, 0, canvas.width, canvas.height);
    g.fillStyle = "#000000";
    g.font = "bold 28px sans-serif";
    g.fillText(document.getElementById("title").textContent, 20, 45);
    var y = 80;
    if (imageHeight) {
        g.drawImage(image, 20, y, width - 40, imageHeight);
        y += imageHeight + 20;
    }
    g.font = "20px sans-serif";
    for (var k = 0; k < lines.length; k++) {
        y += lineHeight;
        g.fillText(lines[k], 20, y);
    }
    callApp("saveReport", canvas.toDataURL("image/jpeg", 0.95));
}

window.onload = function () {
    document.getElementById("date").value = new Date().toISOString().slice(0, 10);
    callApp("loadImage", "");
};
